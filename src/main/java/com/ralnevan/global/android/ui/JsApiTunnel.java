/*
 * Receives batches of JSON messages from JavaScript in a web view, routes each one by its
 * interface and method names to an SDK call, and sends the results back to the page.
 * dispatchMessages parses the batch, joins the "interface" and "method" fields into one routing
 * key, and either handles the message inline or passes the message object to a private handler.
 * Most handlers read a "functions" array, whose first entry is an index into "parameterValues",
 * then read positional arguments from "parameterValues" and start an asynchronous call. The
 * callback builds a reply envelope from the serialized status, error and results, plus the
 * callback id found at that index. The parse and serialize helpers at the end convert between
 * tunnel JSON and SDK objects, and a message that fails any read is logged and dropped without a
 * reply.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Blacklist;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.EmailInviteSender;
import com.ralnevan.ww.android.social.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and two static constants, so all per-message state lives in method
 * locals and in the callback objects created for each call.
 */
public final class JsApiTunnel {
	/**
	 * Log tag shared by every Logger call in this class, so all tunnel diagnostics can be filtered
	 * under one name.
	 */
	private static final String JS_API_TUNNEL_TAG = "MBJSAPITunnel";
	/**
	 * Marks keys that the page sent in escaped form. stripEscapedKeys removes the prefix with a
	 * fixed substring(3), so if this constant changes length, that substring offset must change
	 * with it.
	 */
	private static final String JS_API_ESCAPED_KEY_PREFIX = "__\u0ca0";

	/**
	 * Entry point for one serialized batch. Messages are handled in array order and independently:
	 * a problem with one message is logged and followed by continue, or by return inside a private
	 * handler, and the loop goes on to the next message. The view is where replies are sent, and
	 * the activity is passed only to calls that need one.
	 */
	public static void dispatchMessages(final RalnevanWebView view, final Activity activity, final String serializedMessages) {
		JSONArray messages;

		try {
		    // The batch must be a JSON array as a whole. A single object or malformed text drops
		    // every message in it, and nothing is sent back to the page.
		    messages = new JSONArray(serializedMessages);
		} catch (JSONException e) {
		    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Tunnel expected an array of messages!");
		    return;
		}

		for (int i = 0; i < messages.length(); i++) {
		    String interfaceName, methodName;
		    JSONObject messageObj = null;
		    
		    try {
		        // A non-object entry, or one missing "interface" or "method", skips only this
		        // message. The index i in the log line tells which entry of the batch failed.
		        messageObj = messages.getJSONObject(i);
		        interfaceName = messageObj.getString("interface");
		        methodName = messageObj.getString("method");
		    } catch (JSONException e) {
		        Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                "Unable to fetch message " + i + ", or it has no interface or method!");
		        continue;
		    }

		    // Routing key. For example, interface "Appdata" and method "getEntriesForKeys" give
		    // "Appdata_getEntriesForKeys". The chain below compares the key with literals in
		    // order, and a key that matches nothing falls through to the final else and is only
		    // logged.
		    final String interfaceMethod = interfaceName + "_" + methodName;

		        // Console logging from the page reads top-level "message" and "error" fields
		        // instead of parameterValues, and sends no reply.
		        if ("Logger_log".equals(interfaceMethod)) {
		            String message;
		            boolean error;

		        	try {
		        		// A missing message field skips the log call entirely, so nothing reaches
		        		// the view's console for this entry.
		        		message = messageObj.getString("message");
		        	} catch (JSONException e) {
		        		Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get message.");
		        		continue;
		        	}

		        	try {
		        		// The "error" field is optional. If it is missing or is not a boolean, the
		        		// value falls back to false and the text is logged as an ordinary console
		        		// message.
		        		error = messageObj.getBoolean("error");
		        	} catch (JSONException e) {
		        		error = false;
		        	}

		            view.logConsoleMessage(message, error);
		        } else if ("Analytics_reportEvent".equals(interfaceMethod)) {
		        	JSONArray parameters;
		            String event;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Analytics_reportEvent");
		            
		    		try {
		                // parameterValues is fetched with getString and parsed again into a fresh
		                // JSONArray. Every handler reads its positional arguments from this array
		                // by index.
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// An empty argument list, for example parameterValues "[]", makes
	                	// getString(0) throw. The event is then dropped before reportEvent is
	                	// called.
	                	event = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter event from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Ralnevan.__private.reportEvent(event);
		        } else if ("Appdata_deleteEntriesForKeys".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	List<String> theKeys;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Appdata_deleteEntriesForKeys");
		    		
		    		try {
		    			// The functions array is read before the arguments. If it cannot be
		    			// parsed, the message is dropped before any argument is examined.
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		// Takes the index of the reply callback within parameterValues. An empty
		    		// functions array gives -1, and a later lookup at -1 yields the fallback "-1".
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// readStringList requires position 0 to be a JSON array. A bare string
	                	// such as "key1" fails here and the delete is never started.
	                	theKeys = readStringList(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter theKeys from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // The reply object receives the view, the parsed argument array and the
		            // callback index, so it can find the page's callback id once the deletion
		            // finishes.
		            Appdata.deleteEntries(theKeys, new DeleteEntriesCallback(view, parameters, functionIdForDismiss));
		        } else if ("Appdata_getEntriesForKeys".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	List<String> theKeys;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Appdata_getEntriesForKeys");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	theKeys = readStringList(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter theKeys from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // An anonymous class cannot take constructor arguments, so setParameters
		            // copies the view, arguments and index into fields and returns this. The
		            // configured instance is what getEntries receives, and onComplete reads only
		            // those fields, so setParameters must run before the callback can fire.
		            Appdata.getEntries(theKeys, new Appdata.IGetEntriesCallback() {
		        		// These fields shadow the enclosing locals with the same names. Inside
		        		// onComplete, view and parameters refer to these fields and not to the
		        		// dispatch method's variables.
		        		private RalnevanWebView view;
		        		private JSONArray parameters;
		        		private int functionIdForDismiss;

						@Override
						public void onComplete(SimpleAPIStatus status, Error error, Map<String, String> entries) {
							// Reply layout: [status ordinal, error JSON, entries object]. A null
							// map is concatenated as the text null, which the page parses as JSON
							// null. The callback id is the string at the stored index. For
							// example, functions [1] with parameterValues [["k"],"cb42"] sends
							// "cb42", while an index of -1 or one past the end sends "-1".
							RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
				    				JsApiTunnel.serializeStatus(status) + ", " +
                                JsApiTunnel.serializeError(error) + ", " +
                                (entries == null ? null : new JSONObject(entries).toString()) +
				    				"],\"callback\": \"" + parameters.optString(functionIdForDismiss, "-1") + "\"}");
						}

			        	// Returns this so the call can be chained inside the getEntries argument
			        	// list.
			        	public Appdata.IGetEntriesCallback setParameters(RalnevanWebView view, JSONArray parameters, int functionId) {
			        		this.view = view;
			        		this.parameters = parameters;
			        		this.functionIdForDismiss = functionId;
			        		return this;
			        	}
		            }.setParameters(view, parameters, functionIdForDismiss));
		        } else if ("Appdata_updateEntries".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	List<String> theKeys;
		        	List<String> theValues;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Appdata_updateEntries");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	theKeys = readStringList(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter theKeys from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	// The two lists are passed on as read and are paired by position, so keys
	                	// ["a","b"] with values ["1","2"] map a to 1 and b to 2. Their lengths are
	                	// not compared here.
	                	theValues = readStringList(parameters, 1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter theValues from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // The private list-based update is used because the arguments arrive as two
		            // separate arrays, not as a map.
		            Appdata.__private.updateEntriesAsLists(theKeys, theValues, new UpdateEntriesAsListsCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_authorizeToken".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String token;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_authorizeToken");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// getString on a missing position throws, so a call without a token never
	                	// reaches authorizeToken and the page receives no reply.
	                	token = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter token from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // Starts token authorization with a reply object that holds the same view,
		            // argument array and callback index as the other handlers.
		            Ralnevan.__private.authorizeToken(token, new AuthorizeTokenCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_loginWithUsernameAndPassword".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String theUsername;
		        	String thePassword;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_loginWithUsernameAndPassword");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	theUsername = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter theUsername from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	// Each argument has its own try block, so the log names exactly which
	                	// argument was missing or of the wrong type.
	                	thePassword = parameters.getString(1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter thePassword from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // The password is handed straight to the SDK call. This class does not store
		            // it.
		            Ralnevan.__private.loginWithUsernameAndPasswordCallback(theUsername, thePassword, new LoginWithUsernameAndPasswordCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_registerUser".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String userName;
		        	String password;
		        	String emailAddress;
		        	int optIn;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_registerUser");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	userName = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter userName from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	password = parameters.getString(1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter password from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	emailAddress = parameters.getString(2);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter emailAddress from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	// The opt-in flag must be numeric. A value that getInt cannot turn into an
	                	// int drops the whole registration with no reply.
	                	optIn = parameters.getInt(3);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter optIn from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // The reply object gets the full argument array so that it can read the
		            // callback id after registration finishes.
		            Ralnevan.__private.registerUser(userName, password, emailAddress, optIn, new RegisterUserCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_forgotPasswordForEmail".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String email;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_forgotPasswordForEmail");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	email = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter email from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Ralnevan.__private.requestPasswordReset(email, new RequestPasswordResetCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_loginToRalnevanWithFacebook".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_loginToRalnevanWithFacebook");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
		            // Without a functions entry the index is -1, and the reply object is still
		            // built with it.
		            Ralnevan.__private.loginWithFacebook(new LoginWithFacebookCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_registerUserWithFacebook".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String userName;
		        	int optIn;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_registerUserWithFacebook");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	userName = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter userName from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	optIn = parameters.getInt(1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter optIn from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Ralnevan.__private.registerWithFacebook(userName, optIn, new RegisterWithFacebookCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_testRemoteGamername".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String userName;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_testRemoteGamername");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	userName = parameters.getString(0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter userName from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Ralnevan.__private.checkGamertagAvailable(userName, new CheckGamertagAvailableCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_testRemoteEmailAddress".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String email;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_testRemoteEmailAddress");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	email = readString(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter email from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Ralnevan.__private.checkEmailAvailable(email, new CheckEmailAvailableCallback(view, parameters, functionIdForDismiss));
		        } else if ("Auth_linkCurrentUserToCurrentFacebookAccount".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Auth_linkCurrentUserToCurrentFacebookAccount");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
		            Ralnevan.__private.linkFacebookAccount(new LinkFacebookAccountCallback(view, parameters, functionIdForDismiss));
		        } else if ("BankDebit_createTransactionForItem".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		    		Activity activityToUse;

		        	ItemData itemToPurchase;
		        	int quantity;
		        	String comment;
		        	

		        	// Copies the dispatch activity so the call below uses the same Activity that
		        	// dispatchMessages received.
		        	activityToUse = activity;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankDebit_createTransactionForItem");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// Escaped keys are restored in place before ItemData reads the object, so
	                	// ItemData sees plain key names.
	                	JSONObject in = stripEscapedKeys(parameters.getJSONObject(0));
	                	itemToPurchase = new ItemData();
	                	itemToPurchase.updateWithJsonObjectFromTunnel(in);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter itemToPurchase from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	// readInt and readString throw on a missing position just as getInt and
	                	// getString do, so any short argument list aborts the purchase.
	                	quantity = readInt(parameters, 1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter quantity from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	comment = readString(parameters, 2);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter comment from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Debit.createTransactionForItem(activityToUse, itemToPurchase, quantity, comment, new CreateTransactionForItemCallback(view, parameters, functionIdForDismiss));
		        } else if ("BankDebit_openTransaction".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	Transaction transaction;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankDebit_openTransaction");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// A position 0 that is not a JSON object makes parseTransaction throw, and
	                	// the message is dropped.
	                	transaction = parseTransaction(parameters);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter transaction from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Debit.openTransaction(transaction, new OpenTransactionCallback(view, parameters, functionIdForDismiss));
		        } else if ("BankDebit_closeTransaction".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	Transaction transaction;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankDebit_closeTransaction");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	transaction = parseTransaction(parameters);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter transaction from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Debit.closeTransaction(transaction, new CloseTransactionCallback(view, parameters, functionIdForDismiss));
		        } else if ("BankDebit_continueTransaction".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		    		Activity activityToUse;

		    		Transaction transaction;
		        	

		        	activityToUse = activity;
		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankDebit_continueTransaction");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	transaction = parseTransaction(parameters);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter transaction from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Debit.continueTransaction(activityToUse, transaction, new ContinueTransactionCallback(view, parameters, functionIdForDismiss));
		        } else if ("BankDebit_cancelTransaction".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	Transaction transaction;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankDebit_cancelTransaction");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	transaction = parseTransaction(parameters);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter transaction from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Debit.cancelTransaction(transaction, new CancelTransactionCallback(view, parameters, functionIdForDismiss));
		        } else if ("BankDebit_getTransaction".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String transactionId;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankDebit_getTransaction");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	transactionId = readString(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter transactionId from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // Uses the same setParameters pattern as the entries lookup, so the callback's
		            // fields are set before Debit.getTransaction receives it.
		            Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
		            	private RalnevanWebView view;
		            	private JSONArray parameters;
		            	private int functionIdForDismiss;

			        	public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
			        		// Reply layout: [status, error, transaction]. serializeTransaction
			        		// turns a null transaction into the text null.
			        		RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
			        				JsApiTunnel.serializeStatus(status) + ", " +
			        				JsApiTunnel.serializeError(error) + ", " +
				    				JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + 
		        					parameters.optString(functionIdForDismiss, "-1") + "\"}");
			        	}

			        	public Debit.IGetTransactionCallback setParameters(RalnevanWebView view, JSONArray parameters, int functionId) {
			        		this.view = view;
			        		this.parameters = parameters;
			        		this.functionIdForDismiss = functionId;
			        		return this;
			        	}
		            }.setParameters(view, parameters, functionIdForDismiss));
		        } else if ("BankInventory_getItemForId".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	String itemId;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "BankInventory_getItemForId");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	itemId = readString(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter itemId from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Inventory.getItem(itemId, new Inventory.IGetItemCallback() {
		            	private RalnevanWebView view;
		            	private JSONArray parameters;
		            	private int functionIdForDismiss;

			        	public void onComplete(SimpleAPIStatus status, Error error, ItemData item) {
			        		// A null item is concatenated as the text null. Otherwise the item's
			        		// tunnel JSON is embedded without any added quoting.
			        		RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
			        				JsApiTunnel.serializeStatus(status) + ", " +
			        				JsApiTunnel.serializeError(error) + ", " +
				    				(item == null ? null : item.toJsonStringForTunnel()) + "],\"callback\": \"" + 
		        					parameters.optString(functionIdForDismiss, "-1") + "\"}");
			        	}

			        	public Inventory.IGetItemCallback setParameters(RalnevanWebView view, JSONArray parameters, int functionId) {
			        		this.view = view;
			        		this.parameters = parameters;
			        		this.functionIdForDismiss = functionId;
			        		return this;
			        	}
		            }.setParameters(view, parameters, functionIdForDismiss));
		        } else if ("Blacklist_fetchBlacklistOfUser".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	User user;
		        	int howMany;
		        	int startOffset;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Blacklist_fetchBlacklistOfUser");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// parseUser reads the object at the given position after restoring its
	                	// escaped keys.
	                	user = parseUser(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter user from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	howMany = readInt(parameters, 1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter howMany from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	startOffset = readInt(parameters, 2);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter startOffset from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            // The public argument names are howMany and startOffset. They are passed on in
		            // that order to checkBlacklistWithUsers.
		            Blacklist.__private.checkBlacklistWithUsers(user, howMany, startOffset, new CheckBlacklistWithUsersCallback(view, parameters, functionIdForDismiss));
		        } else if ("Blacklist_checkBlacklistOfUserForUser".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	User user;
		        	User targetUser;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Blacklist_checkBlacklistOfUserForUser");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	user = parseUser(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter user from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	targetUser = parseUser(parameters, 1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter targetUser from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            Blacklist.__private.isUserBlocked(user, targetUser, new Blacklist.__private.IIsBlockedUserCallback() {
		            	private RalnevanWebView view;
		            	private JSONArray parameters;
		            	private int functionIdForDismiss;

			        	public void onComplete(SimpleAPIStatus status, Error error, boolean isBlocked) {
			        		// Reply layout: [status, error, true or false]. String.valueOf always
			        		// writes a bare boolean literal.
			        		RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
			        				JsApiTunnel.serializeStatus(status) + ", " +
			        				JsApiTunnel.serializeError(error) + ", " +
				    				String.valueOf(isBlocked) + "],\"callback\": \"" + 
		        					parameters.optString(functionIdForDismiss, "-1") + "\"}");
			        	}

			        	// Chained setter. It must run before isUserBlocked can call onComplete,
			        	// because onComplete reads the fields it sets.
			        	public Blacklist.__private.IIsBlockedUserCallback setParameters(RalnevanWebView view, JSONArray parameters, int functionId) {
			        		this.view = view;
			        		this.parameters = parameters;
			        		this.functionIdForDismiss = functionId;
			        		return this;
			        	}
		            }.setParameters(view, parameters, functionIdForDismiss));
		        } else if ("FacebookInterface_isSessionValid".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "FacebookInterface_isSessionValid");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
		            FacebookSession.isSessionValid(new IsSessionValidCallback(view, parameters, functionIdForDismiss));
		        } else if ("FacebookInterface_loginToFacebook".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		    		Activity activityToUse;

		        	

		        	activityToUse = activity;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "FacebookInterface_loginToFacebook");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
		            FacebookSession.ensureLoggedIn(activityToUse, new EnsureLoggedInCallback(view, parameters, functionIdForDismiss));
		        } else if ("FacebookInterface_showShareDialog".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		    		Activity activityToUse;

		        	

		        	activityToUse = activity;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "FacebookInterface_showShareDialog");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
		            FacebookSession.showShareDialog(activityToUse, new ShowShareDialogCallback(view, parameters, functionIdForDismiss));
		        } else if ("FacebookInterface_showInviteDialog".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		    		Activity activityToUse;

		        	String userId;
		        	

		        	activityToUse = activity;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "FacebookInterface_showInviteDialog");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	userId = readString(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter userId from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            FacebookSession.showInviteDialog(activityToUse, userId, new ShowInviteDialogCallback(view, parameters, functionIdForDismiss));
		        } else if ("FacebookInterface_getFriends".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	int howMany;
		        	int offset;
		        	

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "FacebookInterface_getFriends");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	howMany = readInt(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter howMany from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	offset = readInt(parameters, 1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter offset from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
		            FacebookSession.getFriends(howMany, offset, new GetFriendsCallback(view, parameters, functionIdForDismiss));
		        } else if ("Ralnevan_initializeRalnevanWithStandardParameters".equals(interfaceMethod)) {
		    		final JSONArray parameters;

		    		Activity activityToUse;

		        	ServerMode serverEnvironment;
		        	String appId;
		        	String appVersion;
		        	String consumerKey;
		        	String consumerSecret;
		        	

		        	activityToUse = activity;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "Ralnevan_initializeRalnevanWithStandardParameters");
		    		
		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// The server mode arrives as an enum ordinal at position 0, so its value
	                	// depends on the declaration order of ServerMode.
	                	serverEnvironment = parseServerMode(parameters);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter serverEnvironment from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	// The app id, app version, consumer key and consumer secret follow at
	                	// positions 1 to 4, all read as strings.
	                	appId = readString(parameters, 1);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter appId from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	appVersion = readString(parameters, 2);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter appVersion from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	consumerKey = readString(parameters, 3);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter consumerKey from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
	                try {
	                	consumerSecret = readString(parameters, 4);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter consumerSecret from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
					// Runs only if all five arguments were read. Any failure above drops the call
					// with nothing but a log line.
					Ralnevan.__private.initializeSdk(activityToUse, serverEnvironment, appId, appVersion,
							consumerKey, consumerSecret);
		        } else if ("People_getCurrentUser".equals(interfaceMethod)) {
		    		final JSONArray functions;
		    		final int functionIdForDismiss;
		    		final JSONArray parameters;

		        	// read functions array
		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "People_getCurrentUser");
		    		
		    		try {
		    			functions = new JSONArray(messageObj.getString("functions"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
		                        "Failed to get functions from incoming message: " + e.getMessage());
		                continue;
		        	}
		    		
		    		functionIdForDismiss = functions.optInt(0, -1);

		        	// read parameter array
		        	
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
		            // Uses the setParameters pattern, so the callback reads the view and ids from
		            // its own fields.
		            People.getCurrentUser(new People.IGetCurrentUserCallback() {
		            	private RalnevanWebView view;
		            	private JSONArray parameters;
		            	private int functionIdForDismiss;

			        	public void onComplete(SimpleAPIStatus status, Error error, User result) {
			        		// Reply layout: [status, error, user]. A null user becomes the text
			        		// null.
			        		RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
			        				JsApiTunnel.serializeStatus(status) + ", " +
			        				JsApiTunnel.serializeError(error) + ", " +
				    				JsApiTunnel.serializeUser(result) + "],\"callback\": \"" + 
		        					parameters.optString(functionIdForDismiss, "-1") + "\"}");
			        	}

			        	public People.IGetCurrentUserCallback setParameters(RalnevanWebView view, JSONArray parameters, int functionId) {
			        		this.view = view;
			        		this.parameters = parameters;
			        		this.functionIdForDismiss = functionId;
			        		return this;
			        	}
		            }.setParameters(view, parameters, functionIdForDismiss));
		        } else if ("People_getUserForId".equals(interfaceMethod)) {
					// From here most branches delegate to private handlers. Those handlers use
					// return where the inline code uses continue, and either way the loop moves on
					// to the next message.
					getUserForId(view, messageObj);
		        } else if ("People_getUsersForIds".equals(interfaceMethod)) {
					getUsersForIds(view, messageObj);
		        } else if ("People_getFriendsForUser".equals(interfaceMethod)) {
					getFriendsForUser(view, messageObj);
		        } else if ("People_getFriendsWithGameForUser".equals(interfaceMethod)) {
					getFriendsWithGameForUser(view, messageObj);
		        } else if ("People_sendFriendInviteToUserIfPossible".equals(interfaceMethod)) {
					sendFriendInviteToUserIfPossible(view, messageObj);
		        } else if ("Profanity_checkProfanity".equals(interfaceMethod)) {
					checkProfanity(view, messageObj);
		        } else if ("RemoteNotification_sendToUserId".equals(interfaceMethod)) {
					sendRemoteNotificationToUserId(view, messageObj);
		        } else if ("RemoteNotification_sendToUser".equals(interfaceMethod)) {
					sendRemoteNotificationToUser(view, messageObj);
		        } else if ("RemoteNotification_getRemoteNotificationsEnabled".equals(interfaceMethod)) {
					getRemoteNotificationsEnabled(view, messageObj);
		        } else if ("RemoteNotification_setRemoteNotificationsEnabled".equals(interfaceMethod)) {
					setRemoteNotificationsEnabled(view, messageObj);
		        } else if ("Reward_redeemRewardCode".equals(interfaceMethod)) {
					redeemRewardCode(view, messageObj);
		        } else if ("SocialService_openFriendPicker".equals(interfaceMethod)) {
					// Handlers that show UI also receive the activity. The rest get only the view
					// and the message.
					openFriendPicker(view, activity, messageObj);
		        } else if ("SocialService_openPlayerInviter".equals(interfaceMethod)) {
					openPlayerInviter(view, activity, messageObj);
		        } else if ("SocialService_executeLogin".equals(interfaceMethod)) {
					executeLogin(view, activity, messageObj);
		        } else if ("SocialService_executeLoginWithParams".equals(interfaceMethod)) {
					executeLoginWithParams(view, activity, messageObj);
		        } else if ("SocialService_executeLogout".equals(interfaceMethod)) {
					executeLogout(view, messageObj);
		        } else if ("SocialService_openUserProfile".equals(interfaceMethod)) {
		    		// Opens a user's profile from the object at position 0. It reads no functions
		    		// array and sends no reply.
		    		Activity activityToUse;

		        	User user;
		        	

		        	activityToUse = activity;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "SocialService_openUserProfile");
		    		
		    		final JSONArray parameters;		    		
		    		try {
		                parameters = new JSONArray(messageObj.getString("parameterValues"));
		    		} catch (JSONException e) {
		                Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		                        + e.getMessage());
		                continue;
		        	}
		            
	                try {
	                	// If the user object fails to parse, the profile is not opened and the
	                	// page is not told.
	                	user = parseUser(parameters, 0);
	                } catch (Exception e) {
	                    Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG,
	                            "Failed to get parameter user from incoming message: " + e.getMessage());
	                    continue;
	                }
	                
					Service.openUserProfile(activityToUse, user);
		        } else if ("SocialService_showCommunityUI".equals(interfaceMethod)) {
		    		Activity activityToUse;

		        	

		        	activityToUse = activity;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "SocialService_showCommunityUI");
		    		
		            // Shows the community UI. No arguments and no reply.
		            Service.__private.showCommunityUISilently(activityToUse);
				} else if ("SocialService_showToast".equals(interfaceMethod)) {
					// A toast needs neither the view nor the activity, so only the message object
					// is passed.
					showToast(messageObj);
		        } else if ("SocialService_openBankDialog".equals(interfaceMethod)) {
					openBankDialog(view, activity, messageObj);
		        } else if ("SocialService_showBalanceButton".equals(interfaceMethod)) {
					showBalanceButton(view, activity, messageObj);
		        } else if ("SocialService_hideBalanceButton".equals(interfaceMethod)) {
		    		Activity activityToUse;

		        	

		        	activityToUse = activity;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "SocialService_hideBalanceButton");
		    		
		            // Removes the balance button from the activity. No arguments and no reply.
		            Service.__private.removeBalanceButton(activityToUse);
		        } else if ("SocialService_openOSViralChannel".equals(interfaceMethod)) {
		    		Activity activityToUse;

		        	

		        	activityToUse = activity;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "SocialService_openOSViralChannel");
		    		
		    		// Starts the platform share flow. No arguments and no reply.
		    		Service.__private.shareViralMessage(activityToUse);
		        } else if ("JSUIWindow_dismissWindow".equals(interfaceMethod)) {

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "JSUIWindow_dismissWindow");
		    		
		            // Window commands act through static WebViewBridge calls and never reply to
		            // the page.
		            WebViewBridge.dismissWindow();
		        } else if ("JSUIWindow_presentPageWithKey".equals(interfaceMethod)) {
					presentPageWithKey(activity, messageObj);
		        } else if ("JSUIWindow_dismissAndReturnArrayToNative".equals(interfaceMethod)) {
					dismissAndReturnArrayToNative(messageObj);
		        } else if ("JSUIWindow_documentLoaded".equals(interfaceMethod)) {

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "JSUIWindow_documentLoaded");
		    		
		    		// Signals to the bridge that the page's document has loaded.
		    		WebViewBridge.documentLoaded();
		        } else if ("JSUIWindow_quitApplication".equals(interfaceMethod)) {
		    		Activity activityToUse;

		    		

		        	activityToUse = activity;

		        	Logger.d(JsApiTunnel.JS_API_TUNNEL_TAG, "JSUIWindow_quitApplication");
		    		
		        	// Asks the bridge to quit using the current activity.
		        	WebViewBridge.quitApplication(activityToUse);
				} else if ("GameLeaderboard_getLeaderboardForId".equals(interfaceMethod)) {
					// Leaderboard requests delegate to private handlers that all share the same
					// reply layout.
					getLeaderboardForId(view, messageObj);
				} else if ("GameLeaderboard_getLeaderboardsForIds".equals(interfaceMethod)) {
					getLeaderboardsForIds(view, messageObj);
				} else if ("GameLeaderboard_getAllLeaderboards".equals(interfaceMethod)) {
					getAllLeaderboards(view, messageObj);
				} else if ("GameLeaderboard_getScoresForLeaderboard".equals(interfaceMethod)) {
					getScoresForLeaderboard(view, messageObj);
				} else if ("GameLeaderboard_getFriendsScoresForLeaderboard".equals(interfaceMethod)) {
					getFriendsScoresForLeaderboard(view, messageObj);
				} else if ("GameLeaderboard_getScoreForLeaderboard".equals(interfaceMethod)) {
					getScoreForLeaderboard(view, messageObj);
				} else if ("GameLeaderboard_updateCurrentUserScoreForLeaderboard".equals(interfaceMethod)) {
					updateCurrentUserScoreForLeaderboard(view, messageObj);
				} else if ("GameLeaderboard_deleteCurrentUserScoreForLeaderboard".equals(interfaceMethod)) {
					deleteCurrentUserScoreForLeaderboard(view, messageObj);
				} else if ("RewardCampaign_getActiveCampaigns".equals(interfaceMethod)) {
					// Reward campaigns are listed with no arguments.
					getActiveCampaigns(view, messageObj);
		        } else {
		            // The log uses a dot between the names, for example "Foo.bar", while the
		            // routing key uses an underscore.
		            Logger.e(JsApiTunnel.JS_API_TUNNEL_TAG, "No handler for " + interfaceName + "." + methodName);
		        }
		}
	}

	/**
	 * Replies with the user for the id string at position 0. The view, argument array and callback
	 * index are final locals, so the anonymous callback captures them directly instead of using
	 * setParameters.
	 */
	private static void getUserForId(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		String userId;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "People_getUserForId");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		// The first functions entry locates the callback id inside parameterValues. A missing
		// entry gives -1 and later the reply id "-1".
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			userId = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter userId from incoming message: " + e.getMessage());
		    return;
		}
		
		// A failure to read any argument above returns before this call, so the page receives no
		// reply for that request.
		People.getUser(userId, new People.IGetUserCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, User result) {
				// Reply layout: [status, error, user].
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeUser(result) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Replies with users for a list of ids. The ids must be a JSON array of strings at position 0.
	 */
	private static void getUsersForIds(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		List<String> userIds;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "People_getUsersForIds");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			userIds = readStringList(parameters, 0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter userIds from incoming message: " + e.getMessage());
		    return;
		}
		
		People.getUsers(userIds, new People.IGetUsersCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, java.util.List<User> result) {
				// The user list is written as a JSON array. A null or empty result becomes [] and
				// not null.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeUsers(result) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Fetches a user's friends. The user object is at position 0, the count at 1 and the offset at
	 * 2.
	 */
	private static void getFriendsForUser(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		User user;
		int howMany;
		int offset;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "People_getFriendsForUser");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			user = parseUser(parameters, 0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter user from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			// Calls getInt directly, which has the same effect as readInt.
			howMany = parameters.getInt(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter howMany from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			offset = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter offset from incoming message: " + e.getMessage());
		    return;
		}
		
		People.getFriends(user, howMany, offset, new People.IGetFriendsCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, java.util.List<User> result, int startOffset, int totalNumFriends) {
				// Reply layout: [status, error, users, startOffset, totalNumFriends], for example
				// [s, null, [...], 20, 57] for a page starting at 20 out of 57 friends.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeUsers(result) + ", " + 
						String.valueOf(startOffset) + ", " + 
						String.valueOf(totalNumFriends) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Same arguments as getFriendsForUser, but it lists only friends who also have the game,
	 * through the private getFriendsWithGame2 call.
	 */
	private static void getFriendsWithGameForUser(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		User user;
		int howMany;
		int offset;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "People_getFriendsWithGameForUser");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			user = parseUser(parameters, 0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter user from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			howMany = parameters.getInt(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter howMany from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			offset = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter offset from incoming message: " + e.getMessage());
		    return;
		}
		
		People.__private.getFriendsWithGame2(user, howMany, offset, new People.__private.IFriendsWithGameCallback(){
			public void onComplete(SimpleAPIStatus status, Error error, java.util.List<User> result, int startOffset, int totalNumFriends) {
				// Reply layout matches getFriendsForUser, so the page can reuse one handler for
				// both results.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeUsers(result) + ", " +
						String.valueOf(startOffset) + ", " +
						String.valueOf(totalNumFriends) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Sends a friend invite to the user id string at position 0.
	 */
	private static void sendFriendInviteToUserIfPossible(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		String userId;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "People_sendFriendInviteToUserIfPossible");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			userId = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter userId from incoming message: " + e.getMessage());
		    return;
		}
		
		// The page reply is built first as a local callback so that the network outcome and the
		// configuration failure below both report through the same envelope.
		final People.__private.ISendFriendInviteCallback reply = new People.__private.ISendFriendInviteCallback() {
			public void onComplete(SimpleAPIStatus status, Error error) {
				// Reply layout: [status, error], with no result value.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) +
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		};
		// The invite names the user by id; errors are reported as for an invite by e-mail.
		try {
			// The network handler, server URL and app key come from the SDK's private and public
			// accessors. An InvalidCredentialsConfigurationException from this call is turned into
			// an error reply instead of being thrown.
			EmailInviteSender.sendFriendInvite(userId, Ralnevan.__private.createDefaultNetworkHandler(),
					Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(),
					new IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler() {
				public void onComplete() {
					// On success the error slot is null, which is concatenated as the text null.
					reply.onComplete(SimpleAPIStatus.success, null);
				}

				public void onError(Error error) {
					// A failure wraps the received error in a new SERVER_ERROR Error before
					// replying.
					reply.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_ERROR, error));
				}
			});
		} catch (InvalidCredentialsConfigurationException e) {
			// Reports a configuration failure as RALNEVAN_NOT_INITIALIZED, so the page still gets
			// a reply when the invite could not be sent.
			reply.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Checks the text at position 0 for profanity and replies with a boolean.
	 */
	private static void checkProfanity(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		String text;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "Profanity_checkProfanity");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			text = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter text from incoming message: " + e.getMessage());
		    return;
		}
		
		Profanity.checkProfanity(text, new Profanity.ICheckProfanityCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, boolean isValid) {
				// Reply layout: [status, error, isValid], with isValid written as a bare true or
				// false.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
	    				String.valueOf(isValid) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Sends a remote notification to a user id. There are nine positional arguments: recipient id,
	 * message, badge int, sound, collapse key, style, icon URL, and then key and value string
	 * arrays for extras at 7 and 8.
	 */
	private static void sendRemoteNotificationToUserId(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		String recipientId;
		String message;
		int badge;
		String sound;
		String collapseKey;
		String style;
		String iconUrl;
		List<String> extrasKeys;
		List<String> extrasValues;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "RemoteNotification_sendToUserId");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			recipientId = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter recipientId from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			message = parameters.getString(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter message from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			// The badge must be numeric. A text badge drops the notification with no reply.
			badge = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter badge from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			sound = parameters.getString(3);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter sound from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			collapseKey = parameters.getString(4);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter collapseKey from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			style = parameters.getString(5);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter style from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			iconUrl = parameters.getString(6);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			// The extras keys and values are separate arrays that are passed on as read. Their
			// lengths are not compared here.
			extrasKeys = readStringList(parameters, 7);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter extrasKeys from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			extrasValues = readStringList(parameters, 8);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter extrasValues from incoming message: " + e.getMessage());
		    return;
		}
		
        // All nine arguments are passed in the order they were read.
        RemoteNotification.__private.sendNotificationById(recipientId, message, badge, sound, collapseKey, style,
                iconUrl, extrasKeys, extrasValues, new RemoteNotification.__private.ISend2Callback() {
			public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
				// Reply layout: [status, error, response], and serializeRemoteNotificationResponse
				// writes null for a missing response.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
	    				serializeRemoteNotificationResponse(response) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Same as the id-based sender except that position 0 holds a user object, which is parsed with
	 * parseUser.
	 */
	private static void sendRemoteNotificationToUser(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		User recipient;
		String message;
		int badge;
		String sound;
		String collapseKey;
		String style;
		String iconUrl;
		List<String> extrasKeys;
		List<String> extrasValues;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "RemoteNotification_sendToUser");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			// The log message names this argument "user" although the variable is recipient.
			recipient = parseUser(parameters, 0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter user from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			message = parameters.getString(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter message from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			badge = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter badge from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			sound = parameters.getString(3);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter sound from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			collapseKey = parameters.getString(4);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter collapseKey from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			style = parameters.getString(5);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter style from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			iconUrl = parameters.getString(6);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			extrasKeys = readStringList(parameters, 7);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter extrasKeys from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			extrasValues = readStringList(parameters, 8);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter extrasValues from incoming message: " + e.getMessage());
		    return;
		}
		
        // Calls the user-based sender with the parsed recipient and the same eight remaining
        // arguments.
        RemoteNotification.__private.sendNotificationToUser(recipient, message, badge, sound, collapseKey, style,
                iconUrl, extrasKeys, extrasValues, new RemoteNotification.__private.ISend2Callback() {
			public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
	    				serializeRemoteNotificationResponse(response) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Replies with whether remote notifications are enabled. No arguments are read.
	 */
	private static void getRemoteNotificationsEnabled(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "RemoteNotification_getRemoteNotificationsEnabled");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, boolean canBeNotified) {
				// Reply layout: [status, error, canBeNotified].
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
	    				String.valueOf(canBeNotified) + "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Turns remote notifications on or off using the boolean at position 0.
	 */
	private static void setRemoteNotificationsEnabled(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		boolean enabled;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "RemoteNotification_setRemoteNotificationsEnabled");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			// getBoolean throws for a value it cannot read as a boolean, and the setting is then
			// left unchanged.
			enabled = parameters.getBoolean(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter enabled from incoming message: " + e.getMessage());
		    return;
		}
		
		RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
			public void onComplete(SimpleAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) +
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Redeems the reward code string at position 0.
	 */
	private static void redeemRewardCode(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		String code;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "Reward_redeemRewardCode");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			code = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter code from incoming message: " + e.getMessage());
		    return;
		}
		
		Reward.redeemRewardCode(code, new Reward.IRedeemRewardCodeCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, User inviter, int rewardId,
					String enhancedReward) {
				// Reply layout: [status, error, inviter, rewardId, enhancedReward]. Only
				// enhancedReward goes through JSONObject.quote, which adds quotes and escapes, so
				// free text in it cannot break the envelope.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeUser(inviter) + ", " +
						String.valueOf(rewardId) + ", " +
			            JSONObject.quote(enhancedReward) +
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Opens a friend picker that allows at most the count at position 0.
	 */
	private static void openFriendPicker(final RalnevanWebView view, Activity activity, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		int maxFriendsToSelect;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_openFriendPicker");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			maxFriendsToSelect = parameters.getInt(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter maxFriendsToSelect from incoming message: " + e.getMessage());
		    return;
		}
		
		// The picker callback reports a DismissableAPIStatus, which serializeStatus does not take,
		// so its ordinal is written inline below.
		Service.openFriendPicker(activity, maxFriendsToSelect, new Service.IOpenFriendPickerCallback() {
			public void onComplete(DismissableAPIStatus status, Error error, List<User> pickedFriends,
					List<User> invitedFriends) {
				// Reply layout: [status ordinal, error, picked users, invited users], with each
				// list serialized as [] when it is null or empty.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						(status == null ? null : String.valueOf(status.ordinal())) + ", " +
						serializeError(error) + ", " +
						serializeUsers(pickedFriends) + ", " +
						serializeUsers(invitedFriends) +
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Opens the player inviter from the activity. No arguments are read.
	 */
	private static void openPlayerInviter(final RalnevanWebView view, Activity activity, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_openPlayerInviter");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
        // This inviter comes from the other Service class named in full, not from the imported
        // one.
        com.ralnevan.ww.android.social.Service.openPlayerInviter(activity,
                new com.ralnevan.ww.android.social.Service.IOpenPlayerInviterCallback() {
			public void onComplete(SimpleAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + 
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Runs the login UI and replies with a cancelable status.
	 */
	private static void executeLogin(final RalnevanWebView view, Activity activity, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_executeLogin");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		Service.executeLogin(activity, new Service.IExecuteLoginCallback() {
			public void onComplete(CancelableAPIStatus status, Error error) {
				// serializeCancelableStatus writes the ordinal of a CancelableAPIStatus, so the
				// page must decode it with that enum's order.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeCancelableStatus(status) + ", " +
						serializeError(error) + 
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Runs login with extra parameters given as a key array at position 0 and a value array at
	 * position 1.
	 */
	private static void executeLoginWithParams(final RalnevanWebView view, Activity activity, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		List<String> keys;
		List<String> values;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_executeLoginWithParams");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

        try {
            keys = readStringList(parameters, 0);
        } catch (Exception e) {
            Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameter keys from incoming message: " + e.getMessage());
            return;
        }

        try {
            values = readStringList(parameters, 1);
        } catch (Exception e) {
            Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameter values from incoming message: " + e.getMessage());
            return;
        }

        // The two lists are passed as read, paired by position, to the private list-based login.
        Service.__private.executeLoginWithLists(activity, keys, values,
                new com.ralnevan.global.android.social.common.Service.__private.IExecuteLoginWithParamsCallback() {
            public void onComplete(CancelableAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeCancelableStatus(status) + ", " +
						serializeError(error) + 
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Logs out and replies with the outcome. No arguments are read.
	 */
	private static void executeLogout(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_executeLogout");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		Service.executeLogout(new Service.IExecuteLogoutCallback() {
			public void onComplete(SimpleAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + 
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Shows a toast with the text at position 0. No functions array is read and no reply is sent.
	 */
	private static void showToast(JSONObject messageObj) {
		final JSONArray parameters;

		String displayText;
		

		Logger.d(JS_API_TUNNEL_TAG, "SocialService_showToast");
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			displayText = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter displayText from incoming message: " + e.getMessage());
		    return;
		}
		
        Service.__private.showMessage(displayText);
	}

	/**
	 * Opens the bank dialog and replies when it completes.
	 */
	private static void openBankDialog(final RalnevanWebView view, Activity activity, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_openBankDialog");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		Service.openBankDialog(activity, new Service.IOpenBankDialogCallback() {
			public void onComplete(SimpleAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + 
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Shows the balance button with x, y, width and height read as ints from positions 0 to 3.
	 */
	private static void showBalanceButton(final RalnevanWebView view, Activity activity, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		int x;
		int y;
		int width;
		int height;
		

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "SocialService_showBalanceButton");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			// Each coordinate is read separately, so the log names the first one that is missing
			// or not numeric.
			x = parameters.getInt(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter x from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			y = parameters.getInt(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter y from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			width = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter width from incoming message: " + e.getMessage());
		    return;
		}
		
		try {
			height = parameters.getInt(3);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter height from incoming message: " + e.getMessage());
		    return;
		}
		
		// The callback reports only status and error, so the page learns whether the button was
		// shown.
		Service.__private.showBalanceButton(activity, x, y, width, height,
                new com.ralnevan.global.android.social.common.Service.__private.IShowBalanceButtonCallback() {
			public void onComplete(SimpleAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + 
						"],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Presents the page named by the key string at position 0. There is no reply.
	 */
	private static void presentPageWithKey(Activity activity, JSONObject messageObj) {
		final JSONArray parameters;

		String key;
		

		Logger.d(JS_API_TUNNEL_TAG, "JSUIWindow_presentPageWithKey");
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			key = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter key from incoming message: " + e.getMessage());
		    return;
		}
		
        WebViewBridge.presentPage(activity, key);
	}

	/**
	 * Closes the window and hands a string array from position 0 back to native code. There is no
	 * reply.
	 */
	private static void dismissAndReturnArrayToNative(JSONObject messageObj) {
		final JSONArray parameters;

		List<String> arr;
		

		Logger.d(JS_API_TUNNEL_TAG, "JSUIWindow_dismissAndReturnArrayToNative");
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		try {
			arr = readStringList(parameters, 0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter arr from incoming message: " + e.getMessage());
		    return;
		}
		
        // Runs only when position 0 is a JSON array; any other shape leaves the window open.
        WebViewBridge.dismissWithResults(arr);
	}

	/**
	 * Fetches one leaderboard by the id string at position 0.
	 */
	private static void getLeaderboardForId(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		String leaderboardId;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_getLeaderboardForId");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			leaderboardId = parameters.getString(0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboardId from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.getLeaderboard(leaderboardId, new Leaderboard.IGetLeaderboardCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard) {
				// Reply layout: [status, error, leaderboard], with a null leaderboard written as
				// null.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeLeaderboard(leaderboard) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Fetches leaderboards for a string array of ids at position 0.
	 */
	private static void getLeaderboardsForIds(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		List<String> leaderboardIds;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_getLeaderboardsForIds");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			leaderboardIds = readStringList(parameters, 0);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboardIds from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.getLeaderboards(leaderboardIds, new Leaderboard.IGetLeaderboardsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
				// serializeLeaderboards returns [] for a null or empty result, so the page always
				// receives an array.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeLeaderboards(leaderboards) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Lists every leaderboard. No arguments are read.
	 */
	private static void getAllLeaderboards(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_getAllLeaderboards");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		Leaderboard.getAllLeaderboards(new Leaderboard.IGetAllLeaderboardsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeLeaderboards(leaderboards) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Fetches a page of scores. The leaderboard object is at position 0, the count at 1 and the
	 * start index at 2.
	 */
	private static void getScoresForLeaderboard(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		GameLeaderboard leaderboard;
		int count;
		int startIndex;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_getScoresForLeaderboard");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			// parseLeaderboard always reads position 0, so every leaderboard call must send the
			// leaderboard first.
			leaderboard = parseLeaderboard(parameters);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    return;
		}

		try {
			count = parameters.getInt(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter count from incoming message: " + e.getMessage());
		    return;
		}

		try {
			startIndex = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter startIndex from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.getScores(leaderboard, count, startIndex, new Leaderboard.IGetScoresCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<Score> scores) {
				// Reply layout: [status, error, scores], with the scores serialized as a JSON
				// array.
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeScores(scores) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Same arguments as getScoresForLeaderboard, but it asks only for friends' scores.
	 */
	private static void getFriendsScoresForLeaderboard(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		GameLeaderboard leaderboard;
		int count;
		int startIndex;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_getFriendsScoresForLeaderboard");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			leaderboard = parseLeaderboard(parameters);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    return;
		}

		try {
			count = parameters.getInt(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter count from incoming message: " + e.getMessage());
		    return;
		}

		try {
			startIndex = parameters.getInt(2);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter startIndex from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.getFriendsScores(leaderboard, count, startIndex, new Leaderboard.IGetFriendsScoresCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<Score> scores) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeScores(scores) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Fetches the score of the user object at position 1 on the leaderboard at position 0.
	 */
	private static void getScoreForLeaderboard(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		GameLeaderboard leaderboard;
		User user;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_getScoreForLeaderboard");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			leaderboard = parseLeaderboard(parameters);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    return;
		}

		try {
			// The user is read from position 1 because position 0 is taken by the leaderboard.
			user = parseUser(parameters, 1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter user from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.getScore(leaderboard, user, new Leaderboard.IGetScoreCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Score score) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeScore(score) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Sets the current user's score to the number at position 1 and replies with the resulting
	 * score.
	 */
	private static void updateCurrentUserScoreForLeaderboard(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		GameLeaderboard leaderboard;
		double value;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_updateCurrentUserScoreForLeaderboard");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			leaderboard = parseLeaderboard(parameters);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    return;
		}

		try {
			// The value is read as a double, so fractional scores such as 12.5 pass through
			// unchanged.
			value = parameters.getDouble(1);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter value from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.updateCurrentUserScore(leaderboard, value, new Leaderboard.IUpdateCurrentUserScoreCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Score score) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " +
						serializeError(error) + ", " +
						serializeScore(score) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}

	/**
	 * Deletes the current user's score on the leaderboard at position 0. The reply carries only
	 * status and error.
	 */
	private static void deleteCurrentUserScoreForLeaderboard(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		GameLeaderboard leaderboard;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "GameLeaderboard_deleteCurrentUserScoreForLeaderboard");

		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}

		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array

		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}

		try {
			leaderboard = parseLeaderboard(parameters);
		} catch (Exception e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
		    return;
		}

		Leaderboard.deleteCurrentUserScore(leaderboard, new Leaderboard.IDeleteCurrentUserScoreCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error) {
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
						serializeStatus(status) + ", " + 
						serializeError(error) + "],\"callback\": \"" +
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
			}
		});
	}
	
	/**
	 * Lists the active reward campaigns. No arguments are read.
	 */
	private static void getActiveCampaigns(final RalnevanWebView view, JSONObject messageObj) {
		final JSONArray functions;
		final int functionIdForDismiss;
		final JSONArray parameters;

		// read functions array
		Logger.d(JS_API_TUNNEL_TAG, "RewardCampaign_getActiveCampaigns");
		
		try {
			functions = new JSONArray(messageObj.getString("functions"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG,
		            "Failed to get functions from incoming message: " + e.getMessage());
		    return;
		}
		
		functionIdForDismiss = functions.optInt(0, -1);

		// read parameter array
		
		try {
		    parameters = new JSONArray(messageObj.getString("parameterValues"));
		} catch (JSONException e) {
		    Logger.e(JS_API_TUNNEL_TAG, "Failed to get parameters from incoming message: "
		            + e.getMessage());
		    return;
		}
		
		Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
	        @Override
	        public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> activeCampaigns) {
				// Reply layout: [status, error, campaigns], and an empty or null list becomes [].
				RalnevanWebViewClient.sendMessage(view, "{\"parameterValues\": [" +
			            serializeStatus(status) + ", " + 
			            serializeError(error) + ", " + 
			            serializeRewardCampaigns(activeCampaigns) +
			            "],\"callback\": \"" + 
						parameters.optString(functionIdForDismiss, "-1") + "\"}");
	        }
		});
	}
	
	/**
	 * Rewrites escaped keys in place and returns the same object, so callers may pass the result
	 * on directly. Keys without the prefix are left as they are.
	 */
	private static JSONObject stripEscapedKeys(JSONObject object) {
		JSONArray keys = object.names();
		String key;
		
		try {
			// The key names are collected once before the loop, and the loop walks them from the
			// last index to the first while it renames entries.
			for (int i = keys.length() - 1; i >= 0; i--) {
				key = keys.getString(i);
				// escaped keys are stored again without their three-character prefix
				if (key.startsWith(JS_API_ESCAPED_KEY_PREFIX)) {
					// remove returns the value and put stores it under the shortened key, so a key
					// made of the prefix followed by "id" becomes "id". If the plain key already
					// exists, put overwrites it with the escaped key's value.
					object.put(key.substring(3), object.remove(key));
				}
			}
		} catch (JSONException e) {
			// On a JSON error the loop stops early. The object is returned with the keys renamed
			// so far, and the others still carry the prefix.
			Logger.e(JS_API_TUNNEL_TAG, "Failed to sanitize incoming JSON object.");
		}

		return object;
	}

	/**
	 * Builds a GameLeaderboard from the object at position 0 after its keys are restored. A
	 * non-object at that position throws JSONException to the caller.
	 */
	private static GameLeaderboard parseLeaderboard(JSONArray parameters) throws JSONException {
		JSONObject in = stripEscapedKeys(parameters.getJSONObject(0));
		GameLeaderboard leaderboard = new GameLeaderboard();
		leaderboard.updateWithJsonObjectFromTunnel(in);
		return leaderboard;
	}
	
	/**
	 * Builds a Transaction from the object at position 0 in the same way as parseLeaderboard.
	 */
	private static Transaction parseTransaction(JSONArray parameters) throws JSONException {
		JSONObject in = stripEscapedKeys(parameters.getJSONObject(0));
		Transaction transaction = new Transaction();
		transaction.updateWithJsonObjectFromTunnel(in);
		return transaction;
	}
	
	/**
	 * Builds a User from the object at the given position, so callers can read users from any
	 * argument slot.
	 */
	private static User parseUser(JSONArray parameters, int parameterIndex) throws JSONException {
		JSONObject in = stripEscapedKeys(parameters.getJSONObject(parameterIndex));
		User user = new User();
		user.updateWithJsonObjectFromTunnel(in);
		return user;
	}

	/**
	 * Turns the value at position 0 into a ServerMode by treating it as an ordinal.
	 */
	private static ServerMode parseServerMode(JSONArray parameters) throws Exception {
		Object in = parameters.get(0);
		int ordinal;
		ServerMode[] enumValues;
		
		try {
			// Only a boxed Integer is accepted. A value stored as any other type, such as a Double
			// or a String, fails the cast and is reported with its class name.
			ordinal = (Integer) in;
		} catch (ClassCastException e) {
			throw new Exception("Expected integer, got " + in.getClass().getCanonicalName());
		}
		
		enumValues = ServerMode.values();
		// Checks the range before indexing. For example, with three modes, ordinals 0 to 2 are
		// accepted and 3 or -1 throw an exception naming the value.
		if (ordinal < 0 || ordinal >= enumValues.length) {
			throw new Exception("Invalid value, " + ordinal);
		} else {
			return enumValues[ordinal];
		}
	}

	/**
	 * A thin wrapper over getInt that throws JSONException when the position is missing or cannot
	 * be read as an int.
	 */
	private static int readInt(JSONArray parameters, int parameterIndex) throws JSONException {
		return parameters.getInt(parameterIndex);
	}
	
	/**
	 * A thin wrapper over getString that throws JSONException for a missing position.
	 */
	private static String readString(JSONArray parameters, int parameterIndex) throws JSONException {
		return parameters.getString(parameterIndex);
	}
	
	/**
	 * Copies a nested string array into a list. For example, position 0 holding ["a","b"] gives
	 * [a, b], and an empty array gives an empty list. The first element that getString rejects
	 * aborts the whole read.
	 */
	private static List<String> readStringList(JSONArray parameters, int parameterIndex) throws JSONException {
		JSONArray in = parameters.getJSONArray(parameterIndex);
		List<String> out = new ArrayList<String>();
		
		for (int i = 0; i < in.length(); i++) {
			out.add(in.getString(i));
		}
		
		return out;
	}

	/**
	 * Returns null for no error, and string concatenation in the reply turns that into the text
	 * null.
	 */
	protected static String serializeError(Error error) {
		return (error == null ? null : error.toJsonStringForTunnel());
	}
	
	/**
	 * Writes a JSON array of social users, giving [] for a null or empty list and the text null
	 * for a null element.
	 */
	protected static String serializeFacebookUsers(List<FacebookUser> facebookUsers) {
		if (facebookUsers == null || facebookUsers.size() <= 0) {
			return "[]";
		} else {
			StringBuilder b = new StringBuilder();
			b.append('[');
			
			for (FacebookUser u : facebookUsers) {
				b.append((u == null ? null : u.toJsonStringForTunnel()));
				b.append(',');
			}
			
			// Each element is followed by a comma, so the last comma is removed before the closing
			// bracket. For example, two users give [u1,u2].
			b.deleteCharAt(b.length() - 1);
			b.append(']');
			return b.toString();
		}
	}
	
	/**
	 * Returns null for no leaderboard, so the reply holds JSON null.
	 */
	protected static String serializeLeaderboard(GameLeaderboard leaderboard) {
		return (leaderboard == null ? null : leaderboard.toJsonStringForTunnel());
	}
	
	/**
	 * Builds the array with the same trailing-comma removal as serializeFacebookUsers. A null
	 * entry inside the list becomes the text null because StringBuilder appends a null String that
	 * way.
	 */
	protected static String serializeLeaderboards(List<GameLeaderboard> leaderboards) {
		if (leaderboards == null || leaderboards.size() <= 0) {
			return "[]";
		} else {
			StringBuilder b = new StringBuilder();
			b.append('[');
			
			for (GameLeaderboard leaderboard : leaderboards) {
				b.append(JsApiTunnel.serializeLeaderboard(leaderboard));
				b.append(',');
			}
			
			b.deleteCharAt(b.length() - 1);
			b.append(']');
			return b.toString();
		}
	}
	
	/**
	 * Returns null for no response, which the reply writes as null.
	 */
	protected static String serializeRemoteNotificationResponse(RemoteNotificationResponse response) {
		return (response == null ? null : response.toJsonStringForTunnel());
	}
	
	/**
	 * Array form of the campaign list. A null or empty list gives [].
	 */
	protected static String serializeRewardCampaigns(List<RewardCampaign> rewardCampaigns) {
		if (rewardCampaigns == null || rewardCampaigns.size() <= 0) {
			return "[]";
		} else {
			StringBuilder b = new StringBuilder();
			b.append('[');
			
			for (RewardCampaign r : rewardCampaigns) {
				b.append((r == null ? null : r.toJsonStringForTunnel()));
				b.append(',');
			}
			
			b.deleteCharAt(b.length() - 1);
			b.append(']');
			return b.toString();
		}
	}
	
	/**
	 * Returns the score's tunnel JSON, or null when there is no score.
	 */
	protected static String serializeScore(Score score) {
		return (score == null ? null : score.toJsonStringForTunnel());
	}
	
	/**
	 * Array form of the score list, built through serializeScore so that null entries become null.
	 */
	protected static String serializeScores(List<Score> scores) {
		if (scores == null || scores.size() <= 0) {
			return "[]";
		} else {
			StringBuilder b = new StringBuilder();
			b.append('[');
			
			for (Score score : scores) {
				b.append(JsApiTunnel.serializeScore(score));
				b.append(',');
			}
			
			b.deleteCharAt(b.length() - 1);
			b.append(']');
			return b.toString();
		}
	}
	
	/**
	 * Returns the transaction's tunnel JSON, or null when there is no transaction.
	 */
	protected static String serializeTransaction(Transaction transaction) {
		return (transaction == null ? null : transaction.toJsonStringForTunnel());
	}
	
	/**
	 * Returns the user's tunnel JSON, or null when there is no user.
	 */
	protected static String serializeUser(User user) {
		return (user == null ? null : user.toJsonStringForTunnel());
	}
	
	/**
	 * Array form of the user list. Used by every reply that returns several users.
	 */
	protected static String serializeUsers(List<User> users) {
		if (users == null || users.size() <= 0) {
			return "[]";
		} else {
			StringBuilder b = new StringBuilder();
			b.append('[');
			
			for (User user : users) {
				b.append(JsApiTunnel.serializeUser(user));
				b.append(',');
			}
			
			b.deleteCharAt(b.length() - 1);
			b.append(']');
			return b.toString();
		}
	}

	/**
	 * Sends the enum ordinal and not its name, so reordering SimpleAPIStatus constants changes the
	 * numbers the page receives.
	 */
	protected static String serializeStatus(com.ralnevan.global.android.lang.SimpleAPIStatus status) {
		return status == null ? null : String.valueOf(status.ordinal());
	}
	
	/**
	 * Same ordinal encoding as serializeStatus, for the cancelable status enum.
	 */
	protected static String serializeCancelableStatus(CancelableAPIStatus status) {
		return status == null ? null : String.valueOf(status.ordinal());
	}

	/**
	 * Writes a JSON array of strings. Each element goes through JSONObject.quote, so quotes and
	 * backslashes in it are escaped. A null or empty list gives [].
	 */
	protected static String serializeStrings(List<String> arr) {
		if (arr == null || arr.size() <= 0) {
			return "[]";
		} else {
			StringBuilder b = new StringBuilder();
			b.append('[');
			
			for (String s : arr) {
				b.append(JSONObject.quote(s));
				b.append(',');
			}
			
			b.deleteCharAt(b.length() - 1);
			b.append(']');
			return b.toString();
		}
	}
}
