/*
 * Makes WebAppUrlActivity run in registration mode: isRegistration returns true, and the auth
 * handler it supplies parses the server's registration response as JSON. The handler accepts a
 * response only when it has a non-negative error_code, an empty error_text, a data object and a
 * non-empty email. It then stores the normalized credentials, sets RESULT_OK and finishes the
 * activity. Every response that is rejected or cannot be parsed is logged, and the handler returns
 * false.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;

import app.animation.JsonUtils;
import util.Logger;

import app.jalrotix.AppUrlController;

import text.StringUtils;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity
{
	@Override
	public AppUrlController.AuthHandler createAuthHandler()
	{
		return new AppUrlController.AuthHandler()
		{
			@Override
			public boolean handle(String reg_response)
			{
				try
				{
					final JSONObject json = new JSONObject(reg_response);
					final int error_code = JsonUtils.getInt(json, "error_code", -1);
					// -1 is the default for an absent error_code, so a missing code is rejected
					// just like a negative one.
					if (error_code < 0)
					{
						Logger.warn("WRUA", String.format("no error_code webReg.response = \"%s\"",
							StringUtils.orDefault(reg_response, "(null)")));
						return false;
					}
					final String error_text = JsonUtils.optString(json, "error_text", "");
					// Any non-empty error_text rejects the response even when error_code is valid.
					if (error_text.length() > 0)
					{
						Logger.warn("WRUA", String.format("no error_text webReg.response = \"%s\"",
							StringUtils.orDefault(reg_response, "(null)")));
						return false;
					}
					final JSONObject data = JsonUtils.optJSONObject(json, "data", null);
					if (data == null)
					{
						Logger.warn("WRUA", String.format("no data webReg.response = \"%s\"",
							StringUtils.orDefault(reg_response, "(null)")));
						return false;
					}
					final String email = JsonUtils.optString(data, "email", "");
					final String pwd = JsonUtils.optString(data, "pwd", "");

					if (email.length() == 0)
					{
						Logger.warn("WRUA", String.format("no email webReg.response = \"%s\"",
							StringUtils.orDefault(reg_response, "(null)")));
						return false;
					}

					// With an empty password only the email is stored; for example, data
					// {"email":"user","pwd":""} stores user with an empty password.
					if (pwd.length() == 0)
					{
						Logger.event("webReg.storeEmailAndExit");
						final String email_s = StringUtils.normalize(email);
						BaseActivity.storeCredentials(true, email_s, "", 0, "", "");
						Logger.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", email_s));

						final Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
						return true;
					}
					else
					{
						Logger.event("webReg.storeLoginPasswordAndExit");
						final String email_s = StringUtils.normalize(email);
						final String pwd_s = StringUtils.normalize(pwd);
						BaseActivity.storeCredentials(true, email_s, pwd_s, 0, "", "");
						Logger.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", email_s, pwd_s.length()));
						final Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
					// Both success paths finish the activity and return true, which tells the
					// caller the response was consumed.
					return true;
				}
				catch (Exception ex)
				{
					// A response that is not valid JSON ends here, and it is logged and rejected
					// with false.
					Logger.logException(ex);
					Logger.error("WRUA",
						String.format("!!! except webReg.register_user = \"%s\"",
							StringUtils.orDefault(reg_response, "(null)")), ex);
					return false;
				}
			}
		};
	}

	@Override
	public boolean isRegistration()
	{
		return true;
	}

	@Override
	public String getLogDescription()
	{
		// Puts this subclass's name in front of the parent's description, so log lines show which
		// variant produced them.
		return String.format("WebRegisterUserActivity>%s", super.getLogDescription());
	}
}
