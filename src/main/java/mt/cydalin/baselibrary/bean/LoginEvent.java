/*
 * Carries one flag telling whether the user is now logged in.
 */
package mt.cydalin.baselibrary.bean;

/**
 * description:登录事件
 */
public class LoginEvent {

  public boolean isLogin;

  public LoginEvent(boolean isLogin) {
    this.isLogin = isLogin;
  }

}
