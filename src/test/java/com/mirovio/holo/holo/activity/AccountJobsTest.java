/*
 * Runs each account flow from start to end under Robolectric. The app is launched through
 * AppDriver, screens are opened by clicks and followed through the intents they fire, and text
 * goes into the fields as a user would type it. Each screen is built on its own, so a result is
 * handed back by hand with returnResult, innermost screen first. Verification codes are read from
 * the replacement server's API instead of an SMS. Checks rest on toasts, the login preference,
 * field texts and the side menu. Each registration or binding uses a phone number of its own,
 * while the seeded accounts are reused.
 */
package com.mirovio.holo.holo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.holo.holo.AppDriver;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.view.wheel.widget.WheelView;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, run as a user runs them from the side menu's login entry against the
 * replacement server: register with a phone code, log in by phone or through QQ, Weibo or
 * WeChat, reset a forgotten password, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * setText fires the field's text watchers as typing would, which is what enables or disables
     * the login button.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing toast into "null" instead of throwing, so the wait keeps
     * looping until the expected text shows.
     */
    private static void waitForToast(String text) {
        AppDriver.waitUntil("the message " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Used where the next screen opens only after a server reply; peekNextStartedActivity leaves
     * the intent in place, so follow can still take it.
     */
    private static Activity waitForNext(Activity from) {
        AppDriver.waitUntil("a screen after " + from.getClass().getSimpleName(),
                () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return AppDriver.follow(from);
    }

    /**
     * False when the flag was never written, for example before any login.
     */
    private static boolean loggedIn(Activity screen) {
        return screen.getSharedPreferences(AppConstants.PREFS_LOGIN, 0).getBoolean(AppConstants.KEY_IS_LOGIN, false);
    }

    /** Asks for a code on a code screen and reads it where the SMS would bring it. */
    private static String requestCode(Activity screen, int phoneId, int buttonId, String phone, String sent) {
        // Waits for the sent toast before asking the server, so the code is read only after the
        // app's request has reached the server.
        type(screen, phoneId, phone);
        screen.findViewById(buttonId).performClick();
        waitForToast(sent);
        return AppDriver.server().getApi().getCode(phone);
    }

    /**
     * Changes only the first digit, so the result keeps the code's length and always differs from
     * it: "123456" gives "923456", and "987" gives "087".
     */
    private static String wrong(String code) {
        return (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
    }

    @Test
    public void registerWithPhoneCodeThenLogIn() {
        MainActivity main = AppDriver.launch();
        Activity login = AppDriver.openLogin(main);
        login.findViewById(R.id.tv_login_to_register).performClick();
        // Opening the registration screen needs no server call, so follow works right after the
        // click.
        Activity getCode = AppDriver.follow(login);
        String code = requestCode(getCode, R.id.et_regist_input_phone, R.id.bt_getCode, "13977700001", "验证码已发送");
        type(getCode, R.id.et_regist_input_code, code);
        getCode.findViewById(R.id.bt_nextStep).performClick();
        // The code is checked by the server before the password step opens, so this waits instead
        // of following at once.
        Activity password = waitForNext(getCode);
        type(password, R.id.et_regist_input_password, "secret77");
        type(password, R.id.et_regist_input_repassword, "secret77");
        password.findViewById(R.id.bt_password_nextStep).performClick();
        // The password step opens the profile screen with no server round trip, so follow is
        // enough here.
        Activity profile = AppDriver.follow(password);
        type(profile, R.id.et_regist_input_username, "新用户");
        profile.findViewById(R.id.regist_rb_female).performClick();
        profile.findViewById(R.id.et_regist_nickname_address).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_regist_chooseAddress).getVisibility());
        ((WheelView) profile.findViewById(R.id.id_province)).setCurrentItem(1);
        // Choosing province 1 on the wheel fills the address field; that text is compared later
        // with the menu's location.
        String place = text(profile, R.id.et_regist_nickname_address);
        assertFalse(place.trim().isEmpty());
        // The link span inside the agreement text opens the protocol screen, while the click on
        // the view itself, further down, comes after the protocol has been seen.
        TextView agree = profile.findViewById(R.id.chk_regist_user_protocol);
        ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(agree);
        Activity protocol = AppDriver.follow(profile);
        assertEquals(profile.getString(R.string.protocol_user), text(protocol, R.id.tv_personal_setting_protocol_declaration_title));
        assertFalse(text(protocol, R.id.tv_personal_setting_protocol_declaration_content).isEmpty());
        agree.performClick();
        profile.findViewById(R.id.bt_finish).performClick();
        AppDriver.waitUntil("registration", profile::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // Results go back from the innermost screen outward (profile, password, code, login), so
        // the new phone number reaches the login field.
        AppDriver.returnResult(password, profile);
        AppDriver.returnResult(getCode, password);
        AppDriver.returnResult(login, getCode);
        assertEquals("13977700001", text(login, R.id.et_login_input_number));

        type(login, R.id.et_login_input_password, "secret77");
        login.findViewById(R.id.bt_login).performClick();
        AppDriver.waitUntil("login", login::isFinishing);
        AppDriver.returnResult(main, login);
        // After login the menu shows the nickname and the address picked at registration.
        assertEquals("新用户", text(main, R.id.tv_sliding_menu_username));
        assertEquals(place, text(main, R.id.tv_sliding_menu_location));
    }

    @Test
    public void registerRejectsBadPhoneWrongCodeAndShortPassword() {
        Activity login = AppDriver.openLogin(AppDriver.launch());
        login.findViewById(R.id.tv_login_to_register).performClick();
        Activity getCode = AppDriver.follow(login);
        // Seven digits are refused on the phone before any request, so the toast is checked at
        // once without waiting.
        type(getCode, R.id.et_regist_input_phone, "1390000");
        getCode.findViewById(R.id.bt_getCode).performClick();
        assertEquals("请正确输入手机号", ShadowToast.getTextOfLatestToast());
        String code = requestCode(getCode, R.id.et_regist_input_phone, R.id.bt_getCode, "13977700002", "验证码已发送");
        type(getCode, R.id.et_regist_input_code, wrong(code));
        getCode.findViewById(R.id.bt_nextStep).performClick();
        // The server refuses the altered code, so the test waits for the reply toast and stays on
        // the same screen.
        waitForToast("操作失败");

        type(getCode, R.id.et_regist_input_code, code);
        getCode.findViewById(R.id.bt_nextStep).performClick();
        Activity password = waitForNext(getCode);
        // Seven characters with trailing spaces are expected to count as too short.
        type(password, R.id.et_regist_input_password, "abc    ");
        type(password, R.id.et_regist_input_repassword, "abc    ");
        password.findViewById(R.id.bt_password_nextStep).performClick();
        assertEquals("密码长度不能小于7位", ShadowToast.getTextOfLatestToast());
        // No intent was fired, so the flow did not go past the password step.
        assertTrue(AppDriver.nextIntent(password) == null);
    }

    @Test
    public void logInRefusesEmptyFieldsWrongPasswordAndUnknownPhone() {
        MainActivity main = AppDriver.launch();
        Activity login = AppDriver.openLogin(main);
        // An empty number is expected to leave the login button disabled.
        type(login, R.id.et_login_input_number, "");
        assertFalse(login.findViewById(R.id.bt_login).isEnabled());
        type(login, R.id.et_login_input_number, "13800000001");
        type(login, R.id.et_login_input_password, "wrong-pass");
        login.findViewById(R.id.bt_login).performClick();
        waitForToast("密码错误");
        // The wrong password stays typed; only the number changes, to one the server does not
        // know.
        type(login, R.id.et_login_input_number, "13811112222");
        login.findViewById(R.id.bt_login).performClick();
        waitForToast("该用户不存在，请先注册");
        // After both refusals the screen stays open and no login is stored.
        assertFalse(login.isFinishing());
        assertFalse(loggedIn(login));
    }

    @Test
    public void logInWithQqBindsANewUserToAPhoneThenLogsInDirectly() throws Exception {
        MainActivity main = AppDriver.launch();
        Activity login = AppDriver.openLogin(main);
        // A QQ account not yet bound opens the bind screen, which carries the user in its intent.
        login.findViewById(R.id.fl_login_qq).performClick();
        Activity bind = waitForNext(login);
        assertEquals(BindNumberActivity.class, bind.getClass());
        String code = requestCode(bind, R.id.et_bind_input_phone, R.id.bt_bind_getCode, "13977700011", "短信已发送,请注意查收");
        type(bind, R.id.et_bind_input_code, code);
        bind.findViewById(R.id.bt_bind_nextStep).performClick();
        // The bind screen finishes only after the phone has been bound and the avatar uploaded.
        AppDriver.waitUntil("the phone bound and the avatar uploaded", bind::isFinishing);
        AppDriver.returnResult(login, bind);
        AppDriver.waitUntil("login", login::isFinishing);
        AppDriver.returnResult(main, login);
        assertTrue(loggedIn(main));
        String nickname = text(main, R.id.tv_sliding_menu_username);
        assertTrue(nickname, nickname.startsWith("QQ用户"));
        // the menu's avatar is the uploaded one, by the name the server stored
        assertEquals(AppDriver.server().getApi().getUser("13977700011").getString("Avator"), WaoApplication.currentUser.getAvator());
        ImageView avatar = main.findViewById(R.id.iv_sliding_menu_hv);
        // The menu's avatar image loads later, so the test waits until its bitmap is present.
        AppDriver.waitUntil("the uploaded avatar in the menu", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);

        logOut(main);
        login = AppDriver.openLogin(main);
        // The same QQ account is now bound, so login finishes without opening any screen; the line
        // below checks that no intent was fired.
        login.findViewById(R.id.fl_login_qq).performClick();
        AppDriver.waitUntil("login", login::isFinishing);
        assertTrue(AppDriver.nextIntent(login) == null);
        AppDriver.returnResult(main, login);
        assertTrue(loggedIn(main));
        assertEquals(nickname, text(main, R.id.tv_sliding_menu_username));
        assertEquals("13977700011", WaoApplication.currentUser.getMobile());
        // The stored avatar name has to match an object in the server's avatar bucket.
        assertNotNull(AppDriver.server().getObject("wao-user-avators", WaoApplication.currentUser.getAvator()));
    }

    @Test
    public void bindingRefusesBadPhoneTakenPhoneAndWrongCode() {
        Activity login = AppDriver.openLogin(AppDriver.launch());
        login.findViewById(R.id.fl_login_qq).performClick();
        Activity bind = waitForNext(login);
        // Too short for a phone number, so it is refused at once without asking the server.
        type(bind, R.id.et_bind_input_phone, "139");
        bind.findViewById(R.id.bt_bind_getCode).performClick();
        assertEquals("请正确输入手机号", ShadowToast.getTextOfLatestToast());
        // A seeded number is already registered, and the server's reply refuses it.
        type(bind, R.id.et_bind_input_phone, "13800000001");
        bind.findViewById(R.id.bt_bind_getCode).performClick();
        waitForToast("该账号已经存在");
        String code = requestCode(bind, R.id.et_bind_input_phone, R.id.bt_bind_getCode, "13977700012", "短信已发送,请注意查收");
        type(bind, R.id.et_bind_input_code, wrong(code));
        bind.findViewById(R.id.bt_bind_nextStep).performClick();
        waitForToast("验证码错误");
        assertFalse(bind.isFinishing());
    }

    @Test
    public void logInWithWeiboOrWeChatOpensTheBindScreenForANewUser() {
        MainActivity main = AppDriver.launch();
        Activity login = AppDriver.openLogin(main);
        login.findViewById(R.id.fl_login_weibo).performClick();
        Activity bind = waitForNext(login);
        // The bind screen receives the Weibo user, of account type 3, in its intent.
        User weiboUser = (User) bind.getIntent().getSerializableExtra("BindUserInfo");
        assertEquals(3, weiboUser.getAccountType());
        assertTrue(weiboUser.getNickName().startsWith("微博用户"));
        // The back button closes the bind screen; its result then goes back to the login screen
        // before WeChat is tried.
        bind.findViewById(R.id.iv_bind_number_back).performClick();
        AppDriver.returnResult(login, bind);

        login.findViewById(R.id.fl_login_weixin).performClick();
        // Without the WeChat app the login stops with a toast, and no dialog is left showing.
        assertEquals("请先安装客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // WeChat's app is absent here: its answer to the login request reaches WXEntryActivity as
        // WeChat sends it.
        SendAuth.Resp resp = new SendAuth.Resp();
        // The answer's error code, code and state go into the Bundle through toBundle. The extras
        // around them carry the app id inside the content, the SDK version and WeChat's package
        // name.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "0817abc";
        resp.state = "wechat_sdk_demo_test";
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=" + SocialConfig.wxAppId;
        Intent intent = new Intent().setClassName(login, WXEntryActivity.class.getName()).putExtras(answer)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        Activity entry = AppDriver.start(WXEntryActivity.class, intent);
        // onResp finishes the entry screen at once; the user arrives later through the background
        // task and the login callback.
        assertTrue(entry.isFinishing());
        // The login screen opens the bind screen only when the task reports back, so this waits.
        bind = waitForNext(login);
        User weChatUser = (User) bind.getIntent().getSerializableExtra("BindUserInfo");
        assertEquals(2, weChatUser.getAccountType());
        // The test expects a WeChat user, of account type 2, whose unique id comes from the code
        // that was sent.
        assertEquals("wx-0817abc", weChatUser.getUnique());
    }

    @Test
    public void resetForgottenPasswordThenLogIn() {
        MainActivity main = AppDriver.launch();
        Activity login = AppDriver.openLogin(main);
        login.findViewById(R.id.tv_login_forget_password).performClick();
        Activity step1 = AppDriver.follow(login);
        // A seeded number, so the server sends a reset code.
        String code = requestCode(step1, R.id.et_forget1_input_phone, R.id.bt_forget1_getCode, "13800000003", "验证码已发送");
        type(step1, R.id.et_forget1_input_code, code);
        step1.findViewById(R.id.bt_forget1_nextStep).performClick();
        Activity step2 = waitForNext(step1);
        type(step2, R.id.et_forget2_input_new_password, "renewed33");
        type(step2, R.id.et_forget2_input_repassword, "renewed33");
        step2.findViewById(R.id.bt_forget2_nextStep).performClick();
        AppDriver.waitUntil("the new password", step2::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // Results go back step by step, so the login screen ends up with the phone number filled
        // in.
        AppDriver.returnResult(step1, step2);
        AppDriver.returnResult(login, step1);
        assertEquals("13800000003", text(login, R.id.et_login_input_number));

        type(login, R.id.et_login_input_password, "renewed33");
        login.findViewById(R.id.bt_login).performClick();
        AppDriver.waitUntil("login", login::isFinishing);
        // Login succeeds with the new password.
        assertTrue(loggedIn(login));
    }

    @Test
    public void resetRefusesUnknownPhoneAndMismatchedPasswords() {
        MainActivity main = AppDriver.launch();
        Activity login = AppDriver.openLogin(main);
        login.findViewById(R.id.tv_login_forget_password).performClick();
        Activity step1 = AppDriver.follow(login);
        type(step1, R.id.et_forget1_input_phone, "13811113333");
        step1.findViewById(R.id.bt_forget1_getCode).performClick();
        // An unregistered number is refused in the server's reply.
        waitForToast("该手机号尚未注册");
        String code = requestCode(step1, R.id.et_forget1_input_phone, R.id.bt_forget1_getCode, "13800000003", "验证码已发送");
        type(step1, R.id.et_forget1_input_code, code);
        step1.findViewById(R.id.bt_forget1_nextStep).performClick();
        Activity step2 = waitForNext(step1);
        type(step2, R.id.et_forget2_input_new_password, "renewed44");
        type(step2, R.id.et_forget2_input_repassword, "renewed45");
        step2.findViewById(R.id.bt_forget2_nextStep).performClick();
        // Mismatched passwords are refused on the phone, before any request, so the toast is
        // checked at once.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(step2.isFinishing());
    }

    /**
     * Confirms the logout dialog through its positive button, then lets the main looper run for 50
     * ms so the menu can update.
     */
    private static void logOut(MainActivity main) {
        main.findViewById(R.id.bt_sliding_menu_loginout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否退出", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(50);
    }

    @Test
    public void logOutFromTheMenu() {
        // Logs in with a seeded account through the same screens a user goes through.
        MainActivity main = AppDriver.logIn("13800000001", "holo1234");
        logOut(main);
        assertFalse(loggedIn(main));
        // Once logged out, the menu shows its not-logged-in label and hides the logout button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_sliding_menu_not_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bt_sliding_menu_loginout).getVisibility());
    }
}
