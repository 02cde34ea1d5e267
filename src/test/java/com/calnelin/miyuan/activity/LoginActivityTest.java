/*
 * Exercises LoginActivity: phone-and-password login, the checks for empty fields and wrong
 * credentials, a frozen account, and the WeChat and QQ buttons. Each test types into the fields
 * and clicks. It then checks the toast or dialog, the user in AppConfig, the state
 * PreferenceHelper stored, or the next started activity.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.im.model.Conversation;
import com.calnelin.miyuan.preference.PreferenceHelper;

import org.junit.Test;

import standin.StandInServer;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void logInWithPhoneAndPasswordOpensTheMainScreenWithTheTeamChat() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_account, "13800000004");
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_login);
        MainActivity main = waitForNext(login, MainActivity.class);
        // A password login is not a new registration, so the extra must be false. The default
        // passed is true, so a missing extra also fails; the QQ test below does the reverse with a
        // default of false.
        assertFalse(main.getIntent().getBooleanExtra("is_from_new_register", true));
        assertTrue(login.isFinishing());
        assertEquals("13800000004", AppConfig.getUser().phone);
        // The team conversation comes first in the list, with its welcome text counted as one
        // unread message.
        Conversation team = ConversationDao.getConversations().get(0);
        assertEquals(string(R.string.team), team.nickname);
        assertEquals(string(R.string.team_init_msg), team.content);
        assertEquals(1, team.unreadCount);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        LoginActivity login = open(LoginActivity.class);
        // The account is checked before the password, so each click reports only the first missing
        // field, and these toasts can be asserted right away.
        click(login, R.id.login_login);
        assertEquals(string(R.string.login_input_account_tips), toast());
        type(login, R.id.login_account, "13800000004");
        click(login, R.id.login_login);
        assertEquals(string(R.string.login_input_password_tips), toast());
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_login);
        // Wrong-credential answers come from the server after a delay, so these toasts are waited
        // for.
        waitFor(() -> "密码错误".equals(toast()));
        // Only the account changes here; the wrong password stays in its field while the unknown
        // number is tried.
        type(login, R.id.login_account, "13899999999");
        click(login, R.id.login_login);
        waitFor(() -> "用户不存在".equals(toast()));
        assertFalse(AppConfig.isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aFrozenAccountGetsTheDialogAndStaysLoggedOut() {
        StandInServer.freeze("13800000002");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_account, "13800000002");
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_login);
        waitFor(() -> dialog() instanceof AlertDialog);
        assertEquals(string(R.string.account_freeze_tips), dialogMessage());
        assertFalse(AppConfig.isLoggedIn());
        // Both the in-memory AppConfig state and the flag stored by PreferenceHelper must stay
        // logged out.
        assertFalse(PreferenceHelper.isLogin(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The account is kept for the next try.
        assertEquals("13800000002", PreferenceHelper.getLoginAccount(login));
    }

    @Test
    public void weChatLoginAnswersThatWeChatIsNotInstalled() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.wechat_login);
        // The toast is asserted right after the click, so the install check answers at once, and
        // no activity is started.
        assertEquals(string(R.string.no_install_wx), toast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void qqLoginSignsInANewAccountAndOpensTheMainScreen() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.qq_login);
        MainActivity main = waitForNext(login, MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("is_from_new_register", false));
        assertTrue(AppConfig.isLoggedIn());
        // A QQ login creates an account with a positive uid and stores that uid, not a phone
        // number, as the login account.
        assertTrue(AppConfig.getUser().uid > 0);
        assertEquals(String.valueOf(AppConfig.getUser().uid), PreferenceHelper.getLoginAccount(login));
    }
}
