/*
 * Controller behind the login form, whose handlers each build a new GVGAIHighScoreClient from the
 * typed email and password and then call one server action on it. The client is kept in a static
 * field, so other screens reach the last one built through getClient. A successful sign-in, direct
 * or as guest, switches scenes through ClientGUI.changeScene, and any other result is shown in the
 * message label.
 */
package caki;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/*
	controller of the login screen (authentication.fxml)
 */
public class authentication{
	@FXML
	private TextField email;
	@FXML
	private TextField password;
	@FXML
	private TextField nickname;
	@FXML
	private TextField token;
	@FXML
	private TextField confirmation;
	@FXML
	private Label message;

	/**
	 * Static, so it outlives this controller, and null until the first handler runs; every handler
	 * calls newClient before it reads this field.
	 */
	private static GVGAIHighScoreClient client;

	public static GVGAIHighScoreClient getClient(){
		return client;
	}

	/*
		client for what the user typed, at the server set by gvgai.host or GVGAI_HOST
	 */
	private GVGAIHighScoreClient newClient(){
		// The gvgai.host system property wins over the GVGAI_HOST environment variable, and when
		// both are absent the two-argument constructor is used.
		String host = System.getProperty("gvgai.host", System.getenv("GVGAI_HOST"));
		if ( host == null ){
			client = new GVGAIHighScoreClient(email.getText(), password.getText());
		}
		else {
			client = new GVGAIHighScoreClient(email.getText(), password.getText(), host);
		}
		return client;
	}
	public void signIn(){
		if ( newClient().signin() ){
			ClientGUI.changeScene();
		}
		else {
			message.setText(client.getErrorMessage());
		}
	}
	public void signUp(){
		newClient().setNickname(nickname.getText());
		if ( client.signup() ){
			message.setText("Signed up, you can sign in now.");
		}
		else {
			message.setText(client.getErrorMessage());
		}
	}
	public void playAsGuest(){
		// Thanks to &&, signin runs only if guest succeeds, and the label then shows the error of
		// whichever call failed.
		if ( newClient().guest() && client.signin() ){
			ClientGUI.changeScene();
		}
		else {
			message.setText(client.getErrorMessage());
		}
	}
	public void sendResetLink(){
		newClient().sendResetLink();
		// The label shows getErrorMessage whatever the outcome, and ClientGUITest expects the
		// success text there, so that field carries success messages too.
		message.setText(client.getErrorMessage());
	}
	public void resetPassword(){
		newClient().resetPassword(token.getText(), password.getText(), confirmation.getText());
		message.setText(client.getErrorMessage());
	}
}
