/*
 * Checks that the client's failing calls return false and leave the server's message in
 * getErrorMessage. A local HighScoreServer is started once and Ann is signed up. The test then
 * uses a client with the wrong password.
 */
package caki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.HighScoreServer;

/*
	the client's error paths, against the server stand-in
 */
class GVGAIHighScoreClientTest{
	private static String host;

	@BeforeAll
	static void startServer() throws IOException{
		host = "http://127.0.0.1:" + new HighScoreServer().start(0) + "/";
		GVGAIHighScoreClient ann = new GVGAIHighScoreClient("ann@example.org", "secret", host);
		ann.setNickname("Ann");
		ann.signup();
	}

	@Test
	void failuresCarryTheServersMessage(){
		GVGAIHighScoreClient client = new GVGAIHighScoreClient("ann@example.org", "wrong", host);
		assertFalse(client.signin());
		assertEquals("[\"Invalid login credentials. Please try again.\"]", client.getErrorMessage());

		// The failed sign-in opened no session, so the score is refused.
		assertFalse(client.sendScore("aliens", 0, 10, 1, false, ""));
		assertEquals("You need to sign in or sign up before continuing.", client.getErrorMessage());

		// A reset link needs only the email, so it works despite the wrong password; "new" and
		// "other" then fail to match.
		String token = ClientGUITest.tokenSentBy(client::sendResetLink);
		assertFalse(client.resetPassword(token, "new", "other"));
		assertEquals("Password confirmation doesn't match Password.", client.getErrorMessage());
	}
}
