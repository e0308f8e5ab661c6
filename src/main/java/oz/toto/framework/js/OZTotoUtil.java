/*
 * Exposes helper calls to page script: logging, alert and confirm dialogs, and the phone dialer
 * and SMS intents. Arguments arrive as plain Objects and pass through toTextOrDefault, which turns
 * null or an empty String into a fallback and anything else into its string form. createDialog
 * builds each dialog on a themed wrapper of the web view's context, and showDialog shows it on the
 * web view's thread. confirm reports the chosen button back by evaluating a script call with 0 or
 * 1.
 */
package oz.toto.framework.js;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.util.StringTokenizer;

import oz.toto.framework.OZTotoObject;

@SuppressWarnings({"unused", "deprecation"})
public class OZTotoUtil extends OZTotoObject
{
	public
	void trace(Object message)
	{
		// A null or empty message is logged as a single space.
		final String text = toTextOrDefault(message, " ");
		Log.i("[Toto.TRACE]", text);
	}

	private
	String toText(Object value)
	{
		return toTextOrDefault(value, null);
	}

	private
	String toTextOrDefault(Object value, String defaultText)
	{
		// Returns defaultText for null or an empty String. A non-String goes through
		// String.valueOf, so Integer 5 becomes "5" and a non-null non-String never yields the
		// default.
		String text = defaultText;
		if (value != null)
		{
			if (value instanceof String)
			{
				if (((String)value).isEmpty() == false)
				{
					text = (String)value;
				}
			}
			else
			{
				text = String.valueOf(value);
			}	
		}
		return text;
	}

	private
	AlertDialog.Builder createDialog(Object message, Object caption)
	{
		final String text = toTextOrDefault(message, "");
		final String title = toTextOrDefault(caption, "");

		// Uses the older Theme_Dialog when isLegacyAndroid is true and the light Holo dialog theme
		// otherwise.
		final int theme = 
			isLegacyAndroid() 
				? android.R.style.Theme_Dialog    // below API 14
                : android.R.style.Theme_Holo_Light_Dialog;
		final ContextThemeWrapper dialogContext = 
			new ContextThemeWrapper(getContext(), theme);

		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(title);
		builder.setMessage(text);

		return builder;
	}

	private
	void showDialog(final AlertDialog.Builder builder)
	{
		if (builder == null)
		{
			return;
		}
		final View view = __runtime__().getWebView();
		// Creating and showing the dialog happen inside a Runnable posted to the web view, not on
		// the calling thread. Touches outside the dialog do not dismiss it.
		view.post(new Runnable() { @Override public void run() {
			final Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();	
		}});
	}

	public
	void alert(Object message, Object caption)
	{
		final AlertDialog.Builder builder = createDialog(message, caption);
		// The OK button has no listener, so pressing it only closes the dialog and nothing is
		// reported to script.
		builder.setPositiveButton(android.R.string.ok, null);
		showDialog(builder);
	}

	private
	boolean isLegacyAndroid()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	public
	void confirm(Object message, Object caption, Object trueButtonCaption, Object falseButtonCaption)
	{
		final Resources resources = __runtime__().getWebView().getResources();
		// A null or empty true caption falls back to the platform OK string. An absent or empty
		// false caption leaves the dialog with a single button.
		final String trueCaption = toTextOrDefault(
			trueButtonCaption, 
			resources.getString(android.R.string.ok)
		);
		final String falseCaption = toText(falseButtonCaption);
		final boolean hasNegativeButton = (falseCaption != null) && ("".equals(falseCaption) == false);

		final AlertDialog.Builder builder = createDialog(message, caption);

		// On legacy versions the true caption sits in the positive slot, and on newer ones the
		// slots are swapped. In both branches the true button evaluates __callConfirm__ with 0 and
		// the false button with 1.
		if (isLegacyAndroid())
		{
			builder.setPositiveButton(trueCaption, new DialogInterface.OnClickListener() 
			{ 
				public void onClick(DialogInterface dialog, int which) 
				{ 
					__runtime__().eval("OZTotoFramework.prototype.__callConfirm__(" + 0 + ")");
				}
			});

			if (hasNegativeButton)
			{			
				builder.setNegativeButton(falseCaption, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						__runtime__().eval("OZTotoFramework.prototype.__callConfirm__(" + 1 + ")");
					}
				});	
			} 
		}
		else
		{
			builder.setNegativeButton(trueCaption, new DialogInterface.OnClickListener() 
			{ 
				public void onClick(DialogInterface dialog, int which) 
				{  
					__runtime__().eval("OZTotoFramework.prototype.__callConfirm__(" + 0 + ")");
				}
			});

			if (hasNegativeButton)
			{			
				builder.setPositiveButton(falseCaption, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{ 
						__runtime__().eval("OZTotoFramework.prototype.__callConfirm__(" + 1 + ")");
					}
				});	
			}
		}
		
		showDialog(builder);
	}

	private
	Context getContext()
	{
		final View view = __runtime__().getWebView();
		return view.getContext();
	}

	public 
	String getPhoneNumber()
	{
		final TelephonyManager telephonyManager = 
			(TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String phoneNumber = telephonyManager.getLine1Number();
		// getLine1Number may return null, which is mapped to an empty string.
		return phoneNumber != null ? phoneNumber : "";
	}

	public
	void callService(Object destination)
	{
		final String phoneNumber = toTextOrDefault(destination, "");

		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call. A
		// null destination gives the bare "tel:" URI.
		final Intent intent = 
			new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		getContext().startActivity(intent);
	}

	public
	void messageService(Object destination, Object body)
	{
		String phoneNumberList = toTextOrDefault(destination, "");
		final String messageBody = toTextOrDefault(body, "");

		// Each comma-separated entry is cut down to its digits and ends with a semicolon. A plus
		// is kept only when it is the token's first character, so "+82 10-1234,5678" becomes
		// "+82101234;5678;". An empty list is passed on unchanged.
		if (phoneNumberList.isEmpty() == false)
		{
			final StringTokenizer tokens = 
				new StringTokenizer(phoneNumberList, ",");

			final StringBuilder builder = new StringBuilder();
			while(tokens.hasMoreTokens()) 
			{
				final String phoneNumber = tokens.nextToken();

				final boolean hasPlus = phoneNumber.startsWith("+");
				final String digits = phoneNumber.replaceAll("[^0-9]", "");

				if (hasPlus)
					builder.append("+");

				builder.append(digits);
				builder.append(";");
			}

			phoneNumberList = builder.toString();
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("address",  phoneNumberList); 
		intent.putExtra("sms_body", messageBody); 
		intent.setType("vnd.android-dir/mms-sms");
		getContext().startActivity(intent);
	}
}
