package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.html.server.RequestParams;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;

/**
 * Data of the password form shown when an ID is protected by a password (QDot.createPasswordForm):
 * the message (enter password / wrong password), the button text, and the parameters of the start
 * request, which the form sends again together with the field "password".
 */
public class PasswordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String msg;
	private final String button;
	private final boolean badPassword;
	private final String passwordField = "password";
	private final Map<String, String> params = new LinkedHashMap<>();

	public PasswordForm(InterviewDocument idoc, SURVEYSTARTRESULT result, RequestParams requestParams) {
		InterviewTextEntities texts = idoc.getTextEntities();
		badPassword = result == SURVEYSTARTRESULT.badpassword;
		msg = (badPassword ? texts.getBadPasswordMsg() : texts.getEnterPasswordMsg()).toString();
		button = texts.getEnterPasswordButton().toString();
		if (requestParams != null) {
			for (DataEntity param : requestParams.getAll()) {
				if (!passwordField.equals(param.getName()))
					params.put(param.getName(), param.getValue());
			}
		}
	}
}
