/*
 * Asks the server's MAIL_SERVER_CONFIG endpoint for the mail settings of an email address and
 * turns the JSON reply into an AccountSetupBasics.Provider with incoming and outgoing URI
 * templates. The request runs through RequestExecutor. The provider, or null, reaches the caller
 * through the ViewCallback whose view callback is set to the ToastCallBack passed in. loadProvider
 * itself always returns null, so callers must wait for that callback.
 */
package com.welbefen.kit;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;

import java.net.URI;
import java.net.URISyntaxException;

public class MailServerConfigFetcher {

	public static int STATE_IDLE = 0;

	public static int STATE_ACTIVE = 1;

	public static int STATE_FINISHED = 2;

	private static MailServerConfigFetcher instance;

	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static MailServerConfigFetcher getInstance() {

		if (instance == null) {
			instance = new MailServerConfigFetcher();
		}

		return instance;
	}

	public AccountSetupBasics.Provider loadProvider(Context context, String email, ToastCallBack callback) {
		ApiRequest apiRequest = new ApiRequest();

		apiRequest.setMethod(MXMethod.GET);
		// The email address is inserted into the interface path rather than sent as a parameter.
		apiRequest.setInterface(MXInterface.MAIL_SERVER_CONFIG.insertParam(email));
		apiRequest.setParams(null);
		apiRequest.setHeaders(null);
		apiRequest.setUploadFiles(null);

		ViewCallback requestCallback = new ViewCallback() {
			public void success(Object data) {

				JSONObject jsonObject = (JSONObject) data;
				// A null reply body is reported as success with no provider.
				if (jsonObject == null) {
					mCallBack.success(null);
					return;
				}

				String mailbox = jsonObject.getString("mailbox");
				int mailbox_port = jsonObject.getIntValue("mailbox_port");
				int protocol = jsonObject.getIntValue("protocol");
				String server_id = jsonObject.getString("server_id");
				String server_name = jsonObject.getString("server_name");
				String smtp = jsonObject.getString("smtp");
				int smtp_port = jsonObject.getIntValue("smtp_port");
				int mailbox_ssl = jsonObject.getIntValue("mailbox_ssl");
				int smtp_ssl = jsonObject.getIntValue("smtp_ssl");

				AccountSetupBasics.Provider provider = new AccountSetupBasics.Provider();
				// server_id serves as both the provider id and its domain.
				provider.id = server_id;
				provider.label = server_name;
				provider.domain = server_id;
				String inUri = "";
				String outUri = "";
				// The protocol selects the scheme (1 is IMAP, 2 is POP3) and mailbox_ssl selects
				// the security (1 is ssl, 2 is tls, 0 is plain), so protocol 1 with mailbox_ssl 2
				// gives "imap+tls". Any other pair leaves the scheme empty.
				if (protocol == 1 && mailbox_ssl == 1) {
					inUri = "imap+ssl";
				} else if (protocol == 1 && mailbox_ssl == 2) {
					inUri = "imap+tls";
				} else if (protocol == 1 && mailbox_ssl == 0) {
					inUri = "imap";
				} else if (protocol == 2 && mailbox_ssl == 1) {
					inUri = "pop3+ssl";
				} else if (protocol == 2 && mailbox_ssl == 2) {
					inUri = "pop3+tls";
				} else if (protocol == 2 && mailbox_ssl == 0) {
					inUri = "pop3";
				}

				if (smtp_ssl == 1) {
					outUri = "smtp+ssl";
				} else if (smtp_ssl == 2) {
					outUri = "smtp+tls";
				} else if (smtp_ssl == 0) {
					outUri = "smtp";
				}

				try {
					URI incomingUri = new URI(inUri, null, mailbox, mailbox_port, null, null, null);
					URI outgoingUri = new URI(outUri, null, smtp, smtp_port, null, null, null);

					provider.incomingUriTemplate = incomingUri;
					provider.outgoingUriTemplate = outgoingUri;

					// Both username templates are the literal "$user".
					provider.incomingUsernameTemplate = "$user";
					provider.outgoingUsernameTemplate = "$user";

				} catch (URISyntaxException e) {
					e.printStackTrace();
					mCallBack.success(null);
					return;
				}

				mCallBack.success(provider);
			}

			public void failure(MXError error) {

				mCallBack.failure(error);

			}
		};
		requestCallback.setViewCallBack(callback);
		new RequestExecutor(requestCallback).execute(apiRequest);
		return null;
	}
}
