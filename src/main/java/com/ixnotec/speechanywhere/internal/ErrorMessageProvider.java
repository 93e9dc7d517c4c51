/*
 * Turns an ErrorSituation value into a localized title and message for display. The single static
 * method switches on the constant and reads two string resources. The resource IDs come from
 * SDKResources.getInstance(context). It returns the pair with the title first and the message
 * second. No state is kept between calls, and ERROR_CONNECTION and ERROR_NETWORK share one pair of
 * strings.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.util.Pair;

/**
 * Has no fields and no instance methods; its one method is static, so no instance is needed to use
 * it.
 */
public class ErrorMessageProvider {

	/**
	 * Both arguments must be non-null: every branch dereferences context, and switching on a null
	 * enum throws NullPointerException before any case runs. A resource ID that cannot be found
	 * makes getString throw Resources.NotFoundException instead of returning text.
	 */
	public static Pair<String,String> getMessage(Context context, ErrorSituation error) {
		// Neither local has an initial value; every case, default included, assigns both, which is
		// what lets the return below compile.
		String title;
		String message;

		switch(error) {

		// ERROR_CONNECTION falls through to ERROR_NETWORK, so both constants show the same
		// connection title and message.
		case ERROR_CONNECTION:
		case ERROR_NETWORK:
			// Every branch has this shape: the ID is read from the string group of the
			// SDKResources object, then resolved to text through the Context's Resources. A new
			// case that assigns only one of title and message will not compile, because both must
			// be definitely assigned before the return.
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_connection_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_connection);
			break;

		case ERROR_WEBSERVICE_INTERNAL_SERVICE_ERROR:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_internal_service_error_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_internal_service_error);
			break;

		case ERROR_WEBSERVICE_OUT_OF_RESOURCES:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_out_of_resources_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_out_of_resources);
			break;

		case ERROR_WEBSERVICE_INVALID_CONNECTION_INFO:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_connection_info_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_connection_info);
			break;

		case ERROR_WEBSERVICE_INVALID_PARTNER_GUID:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_partner_guid_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_partner_guid);
			break;

		case ERROR_WEBSERVICE_INVALID_LICENSE_GUID:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_license_guid_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_license_guid);
			break;

		case ERROR_WEBSERVICE_USER_NOT_LICENSED:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_user_not_licensed_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_user_not_licensed);
			break;

		case ERROR_WEBSERVICE_LICENSE_EXPIRED:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_license_expired_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_license_expired);
			break;

		case ERROR_WEBSERVICE_APPLICATION_NAME_IS_EMPTY:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_application_name_is_empty_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_application_name_is_empty);
			break;

		case ERROR_WEBSERVICE_VERSION_NOT_SUPPORTED:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_version_not_supported_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_version_not_supported);
			break;

		case ERROR_NMS_SERVER_NOT_REACHABLE:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_nms_server_not_reachable_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_nms_server_not_reachable);
			break;

		case ERROR_CONNECTING_TO_SERVER:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_connecting_to_server_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_connecting_to_server);
			break;

		case ERROR_CERTIFICATE_INVALID:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_certificate_invalid_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_certificate_invalid);
			break;

		case ERROR_WEBSERVICE_LANGUAGE_NOT_SUPPORTED:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_language_not_supported_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_language_not_supported);
			break;

		case ERROR_USER_ID:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_user_id_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_user_id);
			break;

		case ERROR_WEBSERVICE_INVALID_ON_PREMISE_MODE:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_on_premise_mode_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_webservice_invalid_on_premise_mode);
			break;

		case ERROR_AUDIO:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_audio_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_audio);
			break;

		// Any constant without its own case ends here and gets the certificate-invalid title and
		// message. A new constant added to ErrorSituation lands here until it is given a case above.
		default:
			title = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_certificate_invalid_title);
			message = context.getResources().getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_error_message_certificate_invalid);
			break;
		}

		// The title goes in first and the message in second, so callers tell the two strings apart
		// only by position; swapping the arguments would swap what is shown.
		return new Pair<String,String>(title,message);
	}

}
