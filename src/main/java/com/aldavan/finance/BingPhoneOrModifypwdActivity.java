/*
 * Serves two flows on one layout: with the title extra "忘记密码" it resets a password, otherwise it
 * binds a phone and password. Both buttons validate the phone through checkedPhone, which toasts
 * and returns null on bad input. The code button then requests a verification code. Submit first
 * requires code and password to be non-empty, then sends the reset or register request. Each
 * request reports through a Result, which toasts the outcome and, on success, may store the phone
 * and close the screen.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;

/**
 * Extra "title" equal to "忘记密码" resets the password; otherwise binds a phone and password.
 */
public class BingPhoneOrModifypwdActivity
  extends BaseActivity
{
  EditText bing_phone, bing_yzm, bing_pwd;
  boolean forget;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bingphone_modifypwd);
    // Read once; the code request passes the negation, so the reset flow asks with false and the
    // bind flow with true.
    forget = "忘记密码".equals(getIntent().getStringExtra("title"));
    common(this, forget ? "忘记密码" : "绑定手机", null);
    bing_phone = (EditText) findViewById(R.id.bing_phone);
    bing_yzm = (EditText) findViewById(R.id.bing_yzm);
    bing_pwd = (EditText) findViewById(R.id.bing_pwd);

    findViewById(R.id.bing_getyzm).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        String phone = checkedPhone();
        if (phone != null) {
          // close is false here so the screen stays open for the user to type the code.
          NetData.getInstance().tryGetPhoneYzm(act, phone, !forget, new Result("验证码已发送", "获取验证码失败", false, null));
        }
      }
    });

    findViewById(R.id.bing_submit).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        String phone = checkedPhone();
        if (phone == null) {
          return;
        }
        String code = bing_yzm.getText().toString();
        String pwd = bing_pwd.getText().toString();
        if (T.isStrEmpty(code)) {
          toast("验证码为空");
        } else if (T.isStrEmpty(pwd)) {
          toast("密码为空");
        } else if (forget) {
          NetData.getInstance().tryForgetPwd(act, phone, code, pwd, new Result("密码重置成功", "提交失败", true, null));
        } else {
          // Only the bind flow passes the phone, so only it stores the number locally after the
          // server accepts.
          NetData.getInstance().tryRegisterPhoneAndPwd(act, phone, code, pwd, new Result("绑定成功", "提交失败", true, phone));
        }
      }
    });
  }

  /** The phone typed in, or null after a toast when it is empty or malformed. */
  final String checkedPhone()
  {
    String phone = bing_phone.getText().toString();
    if (T.isStrEmpty(phone)) {
      toast("电话号码为空");
    } else if (!T.isMobileNO(phone)) {
      toast("手机号码输入错误");
    } else {
      return phone;
    }
    return null;
  }

  final void toast(String s)
  {
    Toast.makeText(act, s, Toast.LENGTH_LONG).show();
  }

  /**
   * Toasts the outcome (the server's error text when it gives one); on success a bound phone is
   * stored and a submit closes the screen.
   */
  class Result implements NetAsyncTask.OnNetResultListener
  {
    final String ok, fail, bindPhone;
    final boolean close;

    Result(String ok, String fail, boolean close, String bindPhone)
    {
      this.ok = ok;
      this.fail = fail;
      this.close = close;
      this.bindPhone = bindPhone;
    }

    public void onResult(int code, String result, String errCode)
    {
      // Any code other than 1 is a failure; a non-empty errCode text replaces the fixed failure
      // message.
      if (code != 1) {
        toast(T.isStrEmpty(errCode) ? fail : errCode);
        return;
      }
      if (bindPhone != null) {
        NetData.getInstance().setPhoneCode(act, bindPhone);
      }
      toast(ok);
      if (close) {
        finish();
      }
    }
  }
}
