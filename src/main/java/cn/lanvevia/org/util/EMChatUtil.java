/*
 * Connects the app's user to the Easemob chat service. One method logs in with the mobile number
 * as both username and password, then loads local groups, conversations and contacts. The other
 * asks the app server for a chat peer's real name and saves it locally when it differs from the
 * stored nickname. Both calls are asynchronous and report only through callbacks, and their error
 * callbacks do nothing.
 */
package cn.lanvevia.org.util;

import android.support.v4.app.FragmentActivity;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.easemob.EMCallBack;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class EMChatUtil {
    public static final String TAG = EMChatUtil.class.getSimpleName();


    public static void login(FragmentActivity activity, String mobile) {
        // Any current chat session is logged out before the new login starts.
        DemoHXSDKHelper.getInstance().logout(true, null);
        final String currentUsername = mobile;
        final String currentPassword = mobile;
        EMChatManager.getInstance().login(currentUsername, currentPassword, new EMCallBack() {

            @Override
            public void onSuccess() {

                // Credentials are stored on the application only after the server accepts the
                // login.
                YXApplication.getInstance().setUserName(currentUsername);
                YXApplication.getInstance().setPassword(currentPassword);

                // If loading groups, conversations or contacts throws, the method returns early
                // and skips the nickname update; the credentials saved above stay set.
                try {
                    // 加载所有本地群和会话
                    EMGroupManager.getInstance().loadAllGroups();
                    EMChatManager.getInstance().loadAllConversations();
                    // 处理好友
                    initializeContacts();

                } catch (Exception e) {
                    return;
                }
                // 更新当前用户的nickname
                EMChatManager.getInstance().updateCurrentUserNick(YXApplication.currentUserNick.trim());
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * 初始化好友
     */
    private static void initializeContacts() {
        // Contacts come from the local database; the cast needs the helper singleton to be a
        // DemoHXSDKHelper.
        UserDao userDao = new UserDao(YXApplication.getAppContext());

        ((DemoHXSDKHelper) HXSDKHelper.getInstance()).setContactList(userDao
                .getContactList());
    }

    /**
     * @param toChatUsername 用户手机号
     */
    public static void getUserInfoFromNet(final String toChatUsername, UserInfoCallback userInfoCallback) {
        // Without a callback there is nobody to deliver the result to, so no request is sent.
        if (userInfoCallback == null) {
            return;
        }
        // 从网络获取用户信息
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("mobile", toChatUsername)
                .build();
        Request request = new Request.Builder()
                .url(CompressUrl.CHAT_USER_INFO_URL)
                .post(requestBody)
                .build();
        YXHelper.OK_HTTP_CLIENT.newCall(request)
                .enqueue(new GsonCallBack<DataResp<UserInfo>>() {
                    @Override
                    public void onSuccess(Headers headers, DataResp<UserInfo> userInfoDataResp) {
                        // Only a response flagged as successful reaches the callback; a failed
                        // flag or a network error calls nothing.
                        if (userInfoDataResp.success()) {
                            // 服务器的名字
                            String nick = userInfoDataResp.data.realname;
                            // 本地用户的信息
                            User user = UserUtils.getUserInfo(toChatUsername);
                            if (user == null) {
                                user = new User(toChatUsername);
                            }
                            // 当本地信息和服务器不一致时,更新本地信息
                            if (!nick.equals(user.getNick())) {
                                user.setNick(nick);
                                UserUtils.saveUserInfo(user);
                            }
                            // The callback gets the user whether or not it was updated.
                            userInfoCallback.callback(user);
                        }
                    }

                    @Override
                    public void onError(int statusCode, Request request, Exception e) {

                    }
                });
    }

    public interface UserInfoCallback {
        void callback(User user);
    }

    /**
     * Only realname is read from the response data.
     */
    public static class UserInfo {
        public String realname;
    }
}
