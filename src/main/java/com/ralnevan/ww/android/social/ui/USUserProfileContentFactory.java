/*
 * Builds the user-profile tab of a tabbed profile screen and saves edits to the server.
 * createTabContent inflates the layout, fills it from the "user" intent extra and, for the current
 * user only, wires avatar picking, a save button and change notices; other users get a read-only
 * view. Local broadcasts connect the pieces: the header bar sends save or revert requests, the
 * avatar picker returns the chosen image, and a result broadcast closes the progress dialog.
 * saveProfile uploads a changed avatar first, then updateProfile sends a PUT with the fields and
 * copies them into the shared user on success. createTabContent must run with a non-null user
 * before any save.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.FileUploadTask;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.ImageLoader;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.IUSAvatarPickerActivity;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class USUserProfileContentFactory implements TabHost.TabContentFactory {
    Activity activity = null;
    Intent intent = null;
    View contentView = null;
    MBUUser user;
    /**
     * Avatar path or URL that the next save sends. It starts empty and is replaced by the stored
     * thumbnail, by a picker result, or by a revert.
     */
    String avatarUrl = "";
    Boolean isCurrentUser;
    IUSUserProfileActivity profileInterface;
    /**
     * Cleared while a revert rewrites the fields, so the text watcher and avatar receiver do not
     * report edits the user did not make.
     */
    boolean notifySettingsChanged = true;
    private BroadcastReceiver resultReceiver;
    private BroadcastReceiver headerReceiver;

    /**
     * Registers the result receiver at once, so a progress dialog can be closed even before the
     * tab content exists.
     */
    USUserProfileContentFactory(Activity parent, Intent intent){
        this.activity = parent;
        this.intent = intent;
        
        LocalBroadcastManager.getInstance(parent).registerReceiver(
                resultReceiver = new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {
						// progressDialog is shared with saveProfile and its callbacks. Each path
						// checks it for null and clears it, so a second dismiss does nothing.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						progressDialog = null;
					}
                }, 
                new IntentFilter(USUserProfileTabActivity.getActivityClassName() + ".Result")
		);
    }
    
    /** Called by the profile dialog once it has sent its result: removes both receivers. */
    final void release() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(headerReceiver);
    }

    public View findView(int id) {
        return this.contentView.findViewById(id);
    }
    
    public Context getContext() {
        return this.activity;
    }

    /**
     * The intent extras read here decide the whole layout. "currentUser" picks editable or
     * read-only mode, and a missing "profile_interface" falls back to USUserProfileImpl.
     */
    public View createTabContent(String tag) {
        LayoutInflater lif = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with a null parent. The TabHost attaches the returned view itself.
        this.contentView = lif.inflate(
                Ralnevan.__private.getLayoutResourceId("ralnevan_userprofile"), null);
        
        TextView textView = (TextView)contentView.findViewById(Ralnevan.__private.getViewResourceId("customerSupportLink")); 
        // The layout text is parsed as HTML so that it shows as a styled link. The cast assumes
        // getText returns a plain String.
        textView.setText(Html.fromHtml((String)textView.getText()));
        textView.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
                // A tap opens a fixed support page in the browser chosen by the system.
                Uri URLAbout = Uri.parse("http://support.example/home"); 
                activity.startActivity(new Intent(Intent.ACTION_VIEW, URLAbout)); 
            } 
        });
        
        final MBUUser user = (MBUUser)intent.getParcelableExtra("user");
        final boolean currentUser = intent.getBooleanExtra("currentUser", false);
        this.isCurrentUser = Boolean.valueOf(currentUser);
        this.profileInterface = (IUSUserProfileActivity) intent.getSerializableExtra("profile_interface");
        if (this.profileInterface == null)
        {
        	this.profileInterface = new USUserProfileImpl();
        }
        //--------------------------------------------------
        // Header Bar has sent us a message
        //--------------------------------------------------
        final USUserProfileContentFactory owner = this;
        IntentFilter headerFilter = new IntentFilter();
        headerFilter.addAction("UserProfileTabChanged");
        // Reacts only when the "page" extra names the profile tab. With "save" set, it sends the
        // current field texts through onSave as if the save button were pressed. Otherwise it
        // restores the fields and avatar from the stored user.
        headerReceiver = new BroadcastReceiver() {
        	
        	 @Override
	         public void onReceive(Context context, Intent intent) {
	        	 String tabId = intent.getStringExtra("page");
	        	 if (tabId != "profile")
	        	 {
	        		 return;
	        	 }
        		 boolean save = intent.getBooleanExtra("save", false);
        		 if (save)
        		 {
        			 String aboutMe = ((EditText)(owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("comment")))).getText().toString();
        			 String first_name = ((EditText)(owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("firstName")))).getText().toString();
        			 String last_name = ((EditText)(owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("lastName")))).getText().toString();
           			 owner.profileInterface.onSave(owner, first_name, last_name, aboutMe, owner.avatarUrl);
        		 }
        		 else
        		 {
        			 // Turned off before setText, because setText triggers the text watcher, which
        			 // would otherwise broadcast a settings change for a revert.
        			 owner.notifySettingsChanged = false;

        			 ((EditText)(owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("comment")))).setText(owner.user.getAboutMe());
        			 ((EditText)(owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("firstName")))).setText(owner.user.getFirstName());
        			 ((EditText)(owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("lastName")))).setText(owner.user.getLastName());
                     // The revert also resets the pending avatar, so a picked but unsaved image is
                     // dropped.
                     owner.avatarUrl = owner.user.getThumbnailUrl();
                	 ImageView userImage = (ImageView) owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("userImage"));
                     // An empty thumbnail shows the default icon. Otherwise the image is loaded,
                     // with the default icon as the placeholder.
                     if (owner.avatarUrl.compareTo("") != 0){
                    	 new ImageLoader().load(owner.avatarUrl,
			                  userImage, BitmapFactory.decodeResource(owner.activity.getResources(), Ralnevan.__private.getDrawableResourceId("no_user_icon")), 
	                          new ImageOptions(128, 0));
                     }else{
                    	 userImage.setImageResource(Ralnevan.__private.getDrawableResourceId("no_user_icon"));
                     }
        			 
        			 owner.notifySettingsChanged = true;
        		 }
	         }
        };
        Context context;
        // Without an application context the header receiver is never registered, and save or
        // revert requests from the header are ignored.
        if ((context = Ralnevan.__private.getAppContext()) != null) {
            // register on the local broadcast manager if we have a context 
            LocalBroadcastManager broadcastMgr; 
            if ((broadcastMgr = LocalBroadcastManager.getInstance(context)) != null) {
                broadcastMgr.registerReceiver(headerReceiver, headerFilter); 
            } 
        }
       
        if(user != null){
            Logger.debug("USUserProfileContentFactory", new StringBuilder("User Data\n- id: ").append(user.getId())
                    .append("\n- Nick: ").append(user.getNickname())
                    .append("\n- Name: ").append(user.getDisplayName())
                    .append("\n- About: ").append(user.getAboutMe())
                    .append("\n- Icon: ").append(user.getThumbnailUrl()).append(" / ").append(user.getIconPath())
                    .append("\n- current user: ").append(this.isCurrentUser ? "Yes" : "No").toString());

            ((TextView)(this.contentView.findViewById(Ralnevan.__private.getViewResourceId("username")))).setText(user.getNickname() );        	

            final EditText firstNameEditText = ((EditText)this.contentView.findViewById(Ralnevan.__private.getViewResourceId("firstName")));
            final EditText lastNameEditText = ((EditText)this.contentView.findViewById(Ralnevan.__private.getViewResourceId("lastName")));
            final EditText aboutMeEditText = ((EditText)this.contentView.findViewById(Ralnevan.__private.getViewResourceId("comment")));
            
            firstNameEditText.setText(user.getFirstName());
            lastNameEditText.setText(user.getLastName());
            aboutMeEditText.setText(user.getAboutMe());

            Button saveBtn = ((Button)this.contentView.findViewById(Ralnevan.__private.getViewResourceId("saveButton")));
            // Current-user mode: the avatar and the change button open the picker, save is
            // enabled, and every text edit is reported.
            if(currentUser == true){
            	
           	 	View.OnClickListener showAvatarPickerListener = new View.OnClickListener(){
        			public void onClick(View v) {
        				
        				LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(owner.activity);
        				// A new one-shot receiver is registered on each tap and removes itself on
        				// its first result, so repeated taps do not stack handlers after a result
        				// arrives.
        				BroadcastReceiver updateAvatarReceiver = new BroadcastReceiver(){
        					
							@Override
							public void onReceive(Context context, Intent intent) {
								
								LocalBroadcastManager.getInstance(owner.activity).unregisterReceiver(this);
								owner.avatarUrl = intent.getStringExtra("RESULT_EXTRA_URL");
								
								// A value under /data/data/ is treated as a local file. Setting
								// the URI to null first makes the view decode the file again, even
								// when the path equals the previous one.
								if(owner.avatarUrl.startsWith("/data/data/")){
									ImageView userImage = ((ImageView)owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("userImage")));
									userImage.setImageURI(null);
									userImage.setImageURI(Uri.parse(owner.avatarUrl));
								}else{
									// For other values, a bitmap passed back by the picker is
									// shown directly. Failing that, the image is loaded from
									// avatarUrl with the default icon as the placeholder.
									Bitmap bmp = (Bitmap) intent.getParcelableExtra("RESULT_EXTRA_BMP");
									if(bmp != null){
										((ImageView)owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("userImage"))).setImageBitmap(bmp);						
									}else{
										new ImageLoader().load(owner.avatarUrl,
							                          ((ImageView)owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("userImage")))
							                          , BitmapFactory.decodeResource(owner.activity.getResources(), Ralnevan.__private.getDrawableResourceId("no_user_icon")), 
							                          new ImageOptions(128, 0));
									}
								}
					           	// A new avatar counts as an unsaved setting change, just like a
					           	// text edit.
					           	if (owner.notifySettingsChanged)
					           	{
					           		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcast(new Intent("UserChangedSettings"));
					           	}
							}
     	        	
        				};
        				broadcastMgr.registerReceiver(updateAvatarReceiver, new IntentFilter("ACTION_SHOW_AVATAR_PICKER"));
        				// When no avatar interface is passed, profileInterface itself is used.
        				// That cast needs the profile implementation to also implement
        				// IUSAvatarPickerActivity.
        				IUSAvatarPickerActivity interf = (IUSAvatarPickerActivity)owner.intent.getSerializableExtra("avatar_interface");
        				if (interf == null)
        				{
        					interf = (IUSAvatarPickerActivity)owner.profileInterface;
        				}
        				
        				owner.profileInterface.onTapIcon(owner.activity, interf);
        			}
           	        
           	     };
           	     
           	     
           	    
           	     ImageView userImage = (ImageView)owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("userImage"));
                 Button changeBtn = ((Button)owner.contentView.findViewById(Ralnevan.__private.getViewResourceId("changeButton")));
            	 
                 userImage.setOnClickListener(showAvatarPickerListener);
            	 changeBtn.setOnClickListener(showAvatarPickerListener);
                 
            	 saveBtn.setOnClickListener(new View.OnClickListener(){
            		
            		 public void onClick(View v) {
            			 
            	        String aboutMe = aboutMeEditText.getText().toString();
            	        String first_name = firstNameEditText.getText().toString();
            	        String last_name = lastNameEditText.getText().toString();
            	        // Hands the field texts and the pending avatar to the profile interface,
            	        // which decides how to save. saveProfile is one path it can call.
            	        owner.profileInterface.onSave(owner, first_name, last_name, aboutMe, owner.avatarUrl);
            	        
            		 }
            	 });
            	 
            	 // Only afterTextChanged matters here. It broadcasts "UserChangedSettings" so that
            	 // other screens can mark the profile as modified.
            	 TextWatcher textWatcher = new TextWatcher(){

						public void afterTextChanged(Editable s) {
				           if (owner.notifySettingsChanged)
				           {
				           		LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcast(new Intent("UserChangedSettings"));
				           }
						}
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
            	    };

            	    
            	 firstNameEditText.addTextChangedListener(textWatcher);
            	 lastNameEditText.addTextChangedListener(textWatcher);
            	 aboutMeEditText.addTextChangedListener(textWatcher);
            	 
            }else{
                ((Button)this.contentView.findViewById(Ralnevan.__private.getViewResourceId("changeButton"))).setVisibility(View.GONE);
            	// Read-only mode hides both buttons. The fields stay EditTexts but are made
            	// non-focusable and non-clickable, with a transparent background so they look like
            	// labels.
            	saveBtn.setVisibility(View.GONE);            	

            	firstNameEditText.setFocusable(false);
            	firstNameEditText.setClickable(false);
            	firstNameEditText.setBackgroundColor(Color.TRANSPARENT);
            	
            	lastNameEditText.setFocusable(false);
            	lastNameEditText.setClickable(false);
            	lastNameEditText.setBackgroundColor(Color.TRANSPARENT);

            	aboutMeEditText.setFocusable(false);
            	aboutMeEditText.setClickable(false);
            	aboutMeEditText.setBackgroundColor(Color.TRANSPARENT);
            }
            

            String iconUrlStr = user.getThumbnailUrl();
            
            
          	ImageView userImage = (ImageView)this.contentView.findViewById(Ralnevan.__private.getViewResourceId("userImage"));
              // The image is loaded only when the incoming user object differs from the stored
              // one. On the first call this.user is null, so a non-empty thumbnail is always
              // loaded and becomes avatarUrl.
              if (iconUrlStr.compareTo("") != 0){
            		if(this.user != user){
                          this.avatarUrl = iconUrlStr;
                          
                          new ImageLoader().load(iconUrlStr,
		                  userImage, BitmapFactory.decodeResource(this.activity.getResources(), Ralnevan.__private.getDrawableResourceId("no_user_icon")), 
                          new ImageOptions(128, 0));
            		}
            		
              }else{
            	  userImage.setImageResource(Ralnevan.__private.getDrawableResourceId("no_user_icon"));
              }
              
		      // Stored last, so the identity check above compares against the previous call's
		      // user.
		      this.user = user;
        }
        
        
        return this.contentView;
    }
    private ProgressDialog progressDialog;
    
    /**
     * Needs this.user set by createTabContent. The dialog shown here is closed by whichever
     * callback runs first, or by the result broadcast.
     */
    final void saveProfile(final String first_name, final String last_name, final String aboutme, final String lastAvatarUrl, final SaveCallback callingCallback )
    {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setTitle(Ralnevan.__private.getResourceId("please_wait"));
      progressDialog.setMessage(activity.getString(Ralnevan.__private.getResourceId("saving")));
      progressDialog.show();
      
      // Wraps the caller's callback so that both outcomes close the dialog before forwarding.
      final SaveCallback callback = new SaveCallback() {
          public void onSuccess(User _user) {
          	if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
          	}
          	progressDialog = null;
              callingCallback.onSuccess(_user);
          }
          public void onError(Error error) {
          	if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
          	}
          	progressDialog = null;
              callingCallback.onError(error);
          }
      };
  
      RalnevanJsonHttpResponseHandler responseHandler = new RalnevanJsonHttpResponseHandler() {
          @Override
          public void onSuccess(JSONObject response) {
        	  USUserProfileContentFactory.this.updateProfile(first_name, last_name, aboutme, lastAvatarUrl, callback);
          }
          @Override
          public void onSuccess(String result) {
          	// After an upload, a body starting with "{" is treated as JSON and the original avatar
          	// value is kept. Any other body is taken as the new avatar value for the profile
          	// update.
          	if (result.startsWith("{")) {
          		USUserProfileContentFactory.this.updateProfile(first_name, last_name, aboutme, lastAvatarUrl, callback);	
          	} else {
          		USUserProfileContentFactory.this.updateProfile(first_name, last_name, aboutme, result, callback);
          	}
          }
          
          @Override
          public void onFailure(Error error, JSONObject body) {
          	if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
          	}
          	progressDialog = null;
              callingCallback.onError(error);

          }
          @Override
          public void onFailure(Throwable t){
          	// A transport failure is reported as NETWORK_UNAVAILABLE, carrying the throwable.
          	if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
          	}
          	progressDialog = null;
          	callingCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, t));
          }
      };

      //if image changed
      if(lastAvatarUrl != this.user.getThumbnailUrl()){
          try {
  			HttpClient httpClient = Ralnevan.__private
  				.createDefaultNetworkHandler().getClient(1);
          httpClient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey()));
          //upload the user image
          File f = new File(lastAvatarUrl);
          // The upload is tied to the user's id, and the response handler is passed at
          // construction.
          FileUploadTask fileTask = new FileUploadTask(httpClient, this.user.getId(), f, responseHandler);
          
          // Values under /data/data/ use the no-argument upload. Other values pass the handler
          // again.
          if(!lastAvatarUrl.startsWith("/data/data/")){
      	fileTask.upload(responseHandler);
          	  
          }else{
          	fileTask.upload();
          }
 
          } catch (InvalidCredentialsConfigurationException e) {
          	// A credentials problem goes through the same failure path, so the dialog still closes
          	// and the caller gets RALNEVAN_NOT_INITIALIZED.
          	responseHandler.onFailure(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
          }
      
      }else{
          // With no avatar change, the upload is skipped and only the field update is sent.
          updateProfile(first_name, last_name, aboutme, lastAvatarUrl, callback);

      }
    }
    
    /**
     * Receives the outcome of saveProfile: the updated user on success, or an Error describing the
     * failure.
     */
    public interface SaveCallback
    {
        void onSuccess(User user);
        void onError(Error error);
    }
    
    /**
     * Sends PUT /{user id} with the avatar and the three text fields. It changes the local user
     * only after the server answers with a JSON object, so a failed save leaves the stored values
     * for a later revert.
     */
    private void updateProfile(final String first_name, final String last_name, final String aboutme, final String lastAvatarUrl, final SaveCallback callback) {
  	  HttpClient httpClient;
  	try {
  		httpClient = Ralnevan.__private
  			.createDefaultNetworkHandler().getClient(1);
        httpClient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey()));
        //Update the info about the user
        final HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        request.setPath("/" + this.user.getId());
    	RequestParams updateParams = new RequestParams();
    	// Null names or about text are sent as empty strings, while the avatar value is sent
    	// unchanged.
    	updateParams.put(MBUUser.Field.BADGE_ID.getKey(), lastAvatarUrl);
    	updateParams.put(MBUUser.Field.FIRST_NAME.getKey(), first_name != null ? first_name : "");
    	updateParams.put(MBUUser.Field.LAST_NAME.getKey(), last_name != null ? last_name : "");
        updateParams.put(MBUUser.Field.ABOUT_ME.getKey(), aboutme != null ? aboutme : "");
        
        request.setBody(updateParams);
        

        RalnevanJsonHttpResponseHandler responseHandler = new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onFailure(Error error, JSONObject body) {
                callback.onError(error);
            }

            // A JSON array is not a valid answer to this update, so it is reported as
            // SERVER_UNEXPECTED_RESPONSE.
            public void onSuccess(JSONArray response) {
            	callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            }

            @Override
        	public void onSuccess(JSONObject response) {

            	Logger.debug("RalnevanJsonHttpResponseHandler", "Success! Response: " + response.toString());
            	
            	USUserProfileContentFactory.this.user.setAboutMe(aboutme);
            	USUserProfileContentFactory.this.user.setFirstName(first_name);
            	USUserProfileContentFactory.this.user.setLastName(last_name);
            	// The stored thumbnail becomes the saved avatar value. A later saveProfile with
            	// the same value then skips the upload branch.
            	USUserProfileContentFactory.this.user.setThumbnailUrl(lastAvatarUrl);
            	callback.onSuccess(USUserProfileContentFactory.this.user);
            }
            
            @Override
            public void onFailure(Throwable t){
                super.onFailure(t);
                // Unlike saveProfile, this error carries no throwable.
                callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
            }
        };
        
        httpClient.send(request, responseHandler);
  	} catch (InvalidCredentialsConfigurationException e) {
  		e.printStackTrace();
  		callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
  	}    	
    }

    /**
     * Serializable so that an implementation can travel in the intent extra "profile_interface".
     * onSave receives this factory so it can call saveProfile.
     */
    public interface IUSUserProfileActivity extends Serializable {
    	void onSave(USUserProfileContentFactory profileScreen, String firstName, String lastName, String aboutMe, String avatarUrl);
    	void onTapIcon(Activity contextActivity, IUSAvatarPickerActivity interf);
    }

}
