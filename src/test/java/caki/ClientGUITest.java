/*
 * Drives the real login and main screens through TestFX against a local HighScoreServer, started
 * once for the class on a free loopback port. The server's URL goes into gvgai.host, so every
 * client that the login controller builds talks to it. Tests click on fx:ids and button labels,
 * then read labels and the score table. Server state is shared by all tests, so each test signs up
 * its own email to avoid "Email has already been taken". tokenSentBy gets the reset token by
 * capturing what the server prints.
 */
package caki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

import server.HighScoreServer;

/*
	the login and main screens, headless, against the server stand-in
 */
class ClientGUITest extends ApplicationTest{
	private static String host;

	@BeforeAll
	static void startServer() throws IOException{
		// start(0) lets the system pick a free port and returns it; the trailing slash completes
		// the base URL.
		host = "http://127.0.0.1:" + new HighScoreServer().start(0) + "/";
		// Must be set before any test clicks, since the controller reads the property at every
		// action.
		System.setProperty("gvgai.host", host);
	}

	@Override
	public void start(Stage stage) throws Exception{
		new ClientGUI().start(stage);
	}

	/**
	 * Redirects System.out while the action runs; the finally block restores the console even if
	 * the action throws.
	 */
	private static String printed(Runnable action){
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}

	/*
		the reset token that the server stand-in prints in place of a mail
	 */
	static String tokenSentBy(Runnable action){
		return printed(action).replaceAll("(?s).*Reset token for \\S+: (\\S+).*", "$1");
	}

	private String text(String id){
		return lookup(id).queryAs(Label.class).getText();
	}

	/**
	 * Assumes empty fields, as on a fresh login screen, because write appends to any text already
	 * there.
	 */
	private void signUp(String email, String password, String nickname){
		clickOn("#email").write(email);
		clickOn("#password").write(password);
		clickOn("#nickname").write(nickname);
		clickOn("Sign up");
	}

	@Test
	void printContentsListsAResourceFolder(){
		assertTrue(printed(() -> ClientGUI.printContents("caki/images")).contains("aliens.png"));
	}

	@Test
	void signUpThenSignInReachesTheMainScreen(){
		signUp("ann@example.org", "secret", "Ann");
		assertEquals("Signed up, you can sign in now.", text("#message"));
		clickOn("Sign in");
		assertEquals("Logged in as Ann", text("#lbStatus"));
	}

	@Test
	void failuresKeepTheLoginScreenAndShowTheMessage(){
		signUp("bob@example.org", "secret", "Bob");
		// The fields still hold Bob's details, so this second sign-up reuses the same email.
		clickOn("Sign up");
		assertEquals("[\"Email has already been taken\"]", text("#message"));
		// write appends, so the password becomes "secrettypo" and the sign-in fails.
		clickOn("#password").write("typo");
		clickOn("Sign in");
		assertEquals("[\"Invalid login credentials. Please try again.\"]", text("#message"));
	}

	@Test
	void guestReachesTheMainScreen(){
		clickOn("Play as guest");
		assertTrue(text("#lbStatus").startsWith("Logged in as Guest"));
	}

	@Test
	void resetPasswordLetsTheUserSignInWithTheNewPassword(){
		signUp("cid@example.org", "old", "Cid");
		String token = tokenSentBy(() -> clickOn("Send reset link"));
		assertEquals("An email has been sent to 'cid@example.org'.", text("#message"));
		clickOn("#token").write(token);
		// eraseText(3) deletes the "old" typed by signUp before "new" is written.
		clickOn("#password").eraseText(3).write("new");
		clickOn("#confirmation").write("new");
		clickOn("Reset password");
		assertEquals("Password of cid@example.org has been changed!", text("#message"));
		clickOn("Sign in");
		assertEquals("Logged in as Cid", text("#lbStatus"));
	}

	@Test
	void playSendsTheScoreShowsItsRowAndSignsOut() throws TimeoutException{
		signUp("dan@example.org", "secret", "Dan");
		clickOn("Sign in");
		clickOn("Start game");
		// The test treats the start button being enabled again as the end of the play-and-send
		// run, and waits up to 20 seconds for it.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !lookup("#btnStartGame").query().isDisabled());
		assertEquals("Score succesfully sent.", text("#lbStatus"));
		// Rows with a null item are empty filler rows of the table, so they are skipped before the
		// nickname is compared.
		TableRow<TVScore> row = lookup(".table-row-cell").queryAllAs(TableRow.class).stream()
				.filter(r -> r.getItem() != null && ((TVScore) r.getItem()).getNickname().equals("Dan")).findFirst().get();
		assertEquals("-fx-background-color: limegreen;", row.getStyle());
		clickOn("Sign out");
		assertTrue(lookup("#email").tryQuery().isPresent());
		// Sign-out must also clear the authenticated flag of the client kept by the login
		// controller.
		assertFalse(authentication.getClient().authenticated);
	}

	private List<Integer> ticks(String game, int level){
		// Selection changes must run on the JavaFX thread; choosing a game and a level filters the
		// table.
		interact(() -> {
			lookup("#games").queryListView().getSelectionModel().select(game);
			lookup("#levelcb").queryComboBox().getSelectionModel().select(level);
		});
		return lookup("#highscores").<TVScore>queryTableView().getItems().stream().map(TVScore::getTick).collect(Collectors.toList());
	}

	@Test
	void scoresLandInTheTableOfTheirGameAndLevel(){
		GVGAIHighScoreClient eve = new GVGAIHighScoreClient("eve@example.org", "secret", host);
		eve.setNickname("Eve");
		eve.signup();
		eve.signin();
		// Eve's scores are sent straight through the client, without the GUI, before the guest
		// session opens the main screen.
		eve.sendScore("bait", 0, 100, 5, false, "");
		eve.sendScore("bait", 1, 200, 7.5, true, "");
		eve.sendScore("bait", 1, 250, 9, true, "");
		eve.sendScore("bomber", 1, 300, 2, false, "");
		clickOn("Play as guest");
		assertEquals(List.of(100), ticks("bait", 0));
		// Both bait level 1 rows are listed by score, 9 before 7.5, so their ticks read 250 then
		// 200.
		assertEquals(List.of(250, 200), ticks("bait", 1));
		assertEquals(List.of(300), ticks("bomber", 1));
		// A game and level with no scores gives an empty table.
		assertEquals(List.of(), ticks("bomber", 0));
	}
}
