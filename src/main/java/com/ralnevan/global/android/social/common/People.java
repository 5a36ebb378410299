package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.EmailInviteSender;

import java.util.ArrayList;
import java.util.List;

/**
 * Public API with basic People related functionality for Ralnevan Social.
 * 
 */
@PublicAPI
public class People extends CommonAPIBase {
    /**
     * Retrieve the User that is currently logged in.
     * 
     * @param onComplete handler for when the request returns
     */
    public static void getCurrentUser(final IGetCurrentUserCallback onComplete) {
        // Delegates to the handler-based overload below, which does the session check. On error
        // the user is always null, and on success the error is always null.
        People.getCurrentUser(new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
            
            @Override
            public void onComplete(User user) {
                onComplete.onComplete(SimpleAPIStatus.success, null, user);
            }
        });
    }
    
    /**
     * Retrieve a user by ID
     * 
     * @param userId ID of the user
     * @param onComplete handler for when the request returns
     */
    public static void getUser(final String userId, final IGetUserCallback onComplete) {
        // Success can carry a null user, because the handler overload reports an empty lookup as
        // onComplete(null) rather than as an error.
        getUser(userId, new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
            
            @Override
            public void onComplete(User user) {
                onComplete.onComplete(SimpleAPIStatus.success, null, user);
            }
        });
    }
    
    /**
     * Retrieve multiple users by list user IDs
     * 
     * @param userIdsList list of user IDs
     * @param onComplete handler for when the request returns
     */
    public static void getUsers(final List<String> userIdsList, final IGetUsersCallback onComplete) {
        // The paging result from the server is dropped here. Only the user list reaches the
        // callback.
        getUsers(userIdsList, new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
            
            @Override
            public void onComplete(List<User> userList, PageOptionsResult pageOptionsResult) {
                onComplete.onComplete(SimpleAPIStatus.success, null, userList);
            }
        });
    }
    
    /**
     * Get the friends for a user
     * 
     * @param userId ID of the user
     * @param pageSize the number of friends to request
     * @param startIndex the starting index of the friends list
     * @param onComplete handler for when the request returns. The success response will include the start offset
     *            and the total possible result count in addition to the friends returned.
     */
    public static void getFriends(final String userId, final int pageSize, final int startIndex, final IGetFriendsCallback onComplete) {
        // PagingOption takes the start index first and the page size second, the reverse of this
        // method's parameter order. For example, pageSize 20 and startIndex 40 become new
        // PagingOption(40, 20).
        PagingOption pagingOption = new PagingOption(startIndex, pageSize);
        getFriends(userId, pagingOption, new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
            @Override
            public void onError(final Error error) {
                // On error, -1 for both start index and count marks that no paging data exists.
                // Callers must check status before using either value.
                onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
            }
            
            @Override
            public void onComplete(List<User> userList, PageOptionsResult pageOptionsResult) {
                // Start and count come from the server's paging result, not from userList, so
                // friendCount need not equal userList.size().
                onComplete.onComplete(SimpleAPIStatus.success, null, userList, pageOptionsResult.getStart(), pageOptionsResult.getCount());
            }
        });
    }
    
    /**
     * Get the friends for a user
     * 
     * @param user user object for which to retrieve friends
     * @param pageSize the number of friends to request
     * @param startIndex the starting index of the friends list
     * @param onComplete handler for when the request returns. The success response will include the start offset
     *            and the total possible result count in addition to the friends returned.
     */
    public static void getFriends(final User user, final int pageSize, final int startIndex, final IGetFriendsCallback onComplete) {
        // user must be non-null. A null user throws here, before any request is made or any
        // callback fires.
        getFriends(user.getId(), pageSize, startIndex, onComplete);
    }
    
    /**
     * Get the friends for a user who have played the current game
     * 
     * @param userId ID of the user
     * @param pageSize the number of friends to request
     * @param startIndex the starting index of the friends list
     * @param onComplete handler for when the request returns. The success response will include the start offset
     *            and the total possible result count in addition to the friends returned.
     */
    public static void getFriendsWithGame(final String userId, final int pageSize, final int startIndex,
            final IGetFriendsWithGameCallback onComplete) {
        // Same order as in getFriends: the start index goes first, then the page size.
        PagingOption pagingOption = new PagingOption(startIndex, pageSize);
        getFriendsWithGame(userId, pagingOption, new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
            @Override
            public void onError(final Error error) {
                // Uses the same -1 sentinels as getFriends when no paging data is available.
                onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
            }
            
            @Override
            public void onComplete(List<User> userList, PageOptionsResult pageOptionsResult) {
                onComplete.onComplete(SimpleAPIStatus.success, null, userList, pageOptionsResult.getStart(), pageOptionsResult.getCount());
            }
        });
    }
    
    /**
     * On error, user is null. On success, error is null.
     */
    @PublicAPI
    public interface IGetCurrentUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }
    
    @PublicAPI
    public interface IGetUserCallback {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }
    
    /**
     * On success, users is the server's list as given, without its paging information.
     */
    @PublicAPI
    public interface IGetUsersCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users);
    }
    
    /**
     * On error, users is null and both startIndex and friendCount are -1.
     */
    @PublicAPI
    public interface IGetFriendsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int friendCount);
    }
    
    @PublicAPI
    public interface IGetFriendsWithGameCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startIndex, int friendCount);
    }
    
    /**
     * Retrieve the User that is currently logged in.
     * 
     * @param onComplete
     *            handler for when the request returns
     */
    public static void getCurrentUser(
            final com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler onComplete) {
        // The session is checked first, so no network handler is created and no request is sent
        // without a valid session. The handler gets the error synchronously, on the caller's
        // thread.
        if (!__private.isSessionValid()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
            onComplete.onError(error);
            return;
        }
        
        // Only InvalidCredentialsConfigurationException is caught here. It becomes
        // RALNEVAN_NOT_INITIALIZED but is logged under the same "invalid_session" resource as a
        // session failure.
        try {
            EmailInviteSender.getCurrentUser(Ralnevan.__private.createDefaultNetworkHandler(), Ralnevan.__private.getSocialServerUrl2(),
                    Ralnevan.getInstance().getAppKey(), onComplete);
        } catch (InvalidCredentialsConfigurationException e) {
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
            onComplete.onError(error);
            return;
        }
    }
    
    /**
     * Retrieve a user by ID
     * 
     * @param userId
     *            ID of the user
     * @param onComplete
     *            handler for when the request returns
     */
    public static void getUser(final String userId,
            final com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler onComplete) {
        // The single ID is wrapped in a one-element list so the lookup can reuse getUsers. A null
        // userId is still added as the only element.
        List<String> userIdList = new ArrayList<String>();
        userIdList.add(userId);
        
        // This repeats the check inside getUsers, so an invalid session stops here and is logged
        // only once.
        if (!__private.isSessionValid()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
            onComplete.onError(error);
            return;
        }
        
        // The inner handler turns the list result back into a single-user result. Errors pass
        // through unchanged.
        getUsers(userIdList, new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onError(error);
            }
            
            @Override
            public void onComplete(List<User> userList, PageOptionsResult pageOptions) {
                // Only the first user is used. A null or empty list is reported through onComplete
                // with a null user, not through onError.
                if (userList != null && userList.size() > 0) {
                    onComplete.onComplete(userList.get(0));
                } else {
                    onComplete.onComplete(null);
                }
            }
        });
    }
    
    /**
     * Retrieve multiple users by list user IDs
     * 
     * @param userIdsList
     *            list of user IDs
     * @param responseHandler
     *            handler for when the request returns
     */
    public static void getUsers(final List<String> userIdsList,
            final com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler responseHandler) {
        // The same session rule as getCurrentUser: fail fast, log, and report through the handler
        // without a request.
        if (!__private.isSessionValid()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
            responseHandler.onError(error);
            return;
        }
        
        // InvalidParameterException from the sender becomes COMMON_APIMETHOD_INVALID_ARGUMENT. It
        // is logged with the "missing_userid" resource whatever parameter was rejected.
        try {
            EmailInviteSender.getUsers(userIdsList, Ralnevan.__private.createDefaultNetworkHandler(),
                    Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(), responseHandler);
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("missing_userid")), error);
            responseHandler.onError(error);
        }
    }
    
    /**
     * Get the friends for a user
     * 
     * @param userId
     *            ID of the user
     * @param pageOptions
     *            specific information related to paging
     * @param responseHandler
     *            handler for when the request returns
     */
    public static void getFriends(final String userId, final PagingOption pageOptions,
            final com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler responseHandler) {
        if (!__private.isSessionValid()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
            responseHandler.onError(error);
            return;
        }
        
        // Two exception types are mapped here: bad parameters become
        // COMMON_APIMETHOD_INVALID_ARGUMENT, and a credentials configuration problem becomes
        // RALNEVAN_NOT_INITIALIZED.
        try {
            EmailInviteSender.getFriends(userId, pageOptions, Ralnevan.__private.createDefaultNetworkHandler(),
                    Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(), responseHandler);
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("missing_userid")), error);
            responseHandler.onError(error);
            return;
        } catch (InvalidCredentialsConfigurationException e) {
            // The credentials failure is logged under the "invalid_session" resource, the same as
            // the session check above.
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
            responseHandler.onError(error);
            return;
        }
    }
    
    /**
     * Get the friends for a user who have played the current game
     * 
     * @param userId
     *            ID of the user
     * @param pageOptions
     *            specific information related to paging
     * @param responseHandler
     *            handler for when the request returns
     */
    public static void getFriendsWithGame(final String userId, final PagingOption pageOptions,
            final com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler responseHandler) {
        // This session failure goes to the handler without being logged, unlike the other calls in
        // this class.
        if (!__private.isSessionValid()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            responseHandler.onError(error);
            return;
        }
        
        // Only InvalidParameterException is converted into a handler error on this path.
        try {
            EmailInviteSender.getFriendsWithGame(userId, pageOptions, Ralnevan.__private.createDefaultNetworkHandler(),
                    Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(), responseHandler);
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error("People", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("missing_userid")), error);
            responseHandler.onError(error);
            return;
        }
    }
    
    @PrivateAPI
    @SuppressWarnings("javadoc")
    public static class __private extends CommonAPIBase.__private {
        
        public interface IFriendsWithGameCallback {
            void onComplete(SimpleAPIStatus apiStatus, Error error, List<User> users, int startIndex, int friendCount);
        }
        
        /**
         * Adapts the public friends-with-game call to IFriendsWithGameCallback. All five values
         * are forwarded unchanged, including the -1 sentinels on error. user must be non-null.
         */
        public static void getFriendsWithGame2(final User user, final int pageSize, final int startIndex,
                final IFriendsWithGameCallback callback) {
            getFriendsWithGame(user.getId(), pageSize, startIndex, new IGetFriendsWithGameCallback() {
                @Override
                public void onComplete(final SimpleAPIStatus status, final Error error, final List<User> users, final int resultStartIndex,
                        final int friendCount) {
                    callback.onComplete(status, error, users, resultStartIndex, friendCount);
                }
            });
        }
        
        /**
         * Send a friend invite to a specific email address
         * 
         * @param emailAddress
         *            the email address to send the invite to
         * @param callback
         *            indicates success/failure after sending an email invitation
         */
        public static void sendFriendInviteToEmailIfPossible(final String emailAddress, final ISendFriendInviteCallback callback) {
            // Exceptions thrown while starting the request reach the callback as error status
            // instead of propagating to the caller.
            try {
                EmailInviteSender.sendFriendInviteToEmailIfPossible(emailAddress, Ralnevan.__private.createDefaultNetworkHandler(),
                        Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey(),
                        new com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler() {
                            @Override
                            public void onError(final Error error) {
                                // Every error reported back by the sender is wrapped as
                                // SERVER_ERROR, with the original error attached as its cause.
                                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_ERROR, error));
                            }
                            
                            @Override
                            public void onComplete() {
                                callback.onComplete(SimpleAPIStatus.success, null);
                            }
                        });
            } catch (InvalidParameterException e) {
                // A rejected email address or other parameter maps to
                // COMMON_APIMETHOD_INVALID_ARGUMENT, matching the People lookups.
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e));
            } catch (InvalidCredentialsConfigurationException e) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
        
        public interface ISendFriendInviteCallback {
            void onComplete(SimpleAPIStatus apiStatus, Error error);
        }
        
    }
    
}
