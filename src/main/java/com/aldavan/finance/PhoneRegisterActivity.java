package com.aldavan.finance;

import android.app.Activity;
import android.os.Bundle;

public class PhoneRegisterActivity
  extends Activity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bingphone_modifypwd);
  }
}
