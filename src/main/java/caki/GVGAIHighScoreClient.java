/*
 * Talks to the high-score web service over HTTP with Unirest: signing up, signing in, guest
 * accounts, score upload, score download and password reset. signin stores four header values from
 * the reply, and updateVariables keeps them current after later replies. sendScore sends these
 * values back, so it needs a successful signin first. Each request method returns true only on
 * success and leaves failure text (and sometimes success text) in errorMessage for
 * getErrorMessage.
 */
package caki;

import com.mashape.unirest.http.Headers;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GVGAIHighScoreClient{
	private String username;
	private String password;
	private String nickname;
	private int userId;
	/**
	 * These four values are sent back as headers on score uploads; they are null until a response
	 * supplies them.
	 */
	private String access_token;
	private String client;
	private String expiry;
	private String uid;
	private String host = "http://203.0.113.10/";
	/**
	 * Set only by signin; ClientGUI clears it on sign-out.
	 */
	public	boolean authenticated;
	private JSONArray scoreArray;
	/**
	 * Never cleared, so after a later success it still holds older text. sendResetLink and
	 * resetPassword also put success messages here.
	 */
	private String errorMessage;

	public int getUserId() {
		return userId;
	}
	public JSONArray getScoreArray(){
		return scoreArray;
	}
	public GVGAIHighScoreClient(String username, String password){
		this.username = username;
		this.password = password;
		authenticated = false;
	}
	public void setNickname(String nickname){
		this.nickname = nickname;
	}
	public String getNickname(){
		return nickname;
	}
	/**
	 * Paths are appended directly, so the host must end with "/", as in host + "auth".
	 */
	public GVGAIHighScoreClient(String username, String password, String host) {
		this(username, password);
		this.host = host;
	}
	public void printHeaders(){
		System.out.println("access-token:" + access_token);
		System.out.println("client:" + client);
		System.out.println("expiry:" + expiry);
		System.out.println("uid:" + uid);
	}
	/**
	 * The email goes in the query string, and the password and nickname go as form fields, so
	 * setNickname should be called first. On a network exception only the stack trace is printed
	 * and errorMessage is not changed.
	 */
	public boolean signup() {
		String url = host + "auth";
		boolean success = false;

		try {
			HttpResponse<JsonNode> node =  Unirest.post(url)
										 .queryString("email", username)
			                             .field("password", password)
			                             .field("nickname", nickname).asJson();
			if ( node.getStatus() == 200 ){
				success = true;
			}else {
				errorMessage = ((JSONObject)(node.getBody().getObject().get("errors"))).get("full_messages").toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		}
		return success;
	}

	//update persistent variables which are used to authenticate
	public void updateVariables(Headers headers){
		// Both lower-case and capitalised header names are checked, and the capitalised one wins
		// when both are present. A missing header keeps the old value, so a reply without these
		// headers does not wipe the session.
		access_token = headers.get("access-token") != null ? headers.get("access-token").get(0) : access_token;
		client = headers.get("client") != null ? headers.get("client").get(0) : client;
		expiry = headers.get("expiry") != null ? headers.get("expiry").get(0) : expiry;
		uid = headers.get("uid") != null ? headers.get("uid").get(0) : uid;
		access_token = headers.get("Access-Token") != null ? headers.get("Access-Token").get(0) : access_token;
		client = headers.get("Client") != null ? headers.get("Client").get(0) : client;
		expiry = headers.get("Expiry") != null ? headers.get("Expiry").get(0) : expiry;
		uid = headers.get("Uid") != null ? headers.get("Uid").get(0) : uid;
	}
	public boolean signin() {
		String url = host + "auth/sign_in";
		boolean success = false;
		try {
			HttpResponse<JsonNode> node = Unirest.post(url)
												.queryString("email", username)
												.field("password", password).asJson();
		  // On status 200 it stores the session headers, and the nickname and id from the data
		  // object.
		  if ( node.getStatus() == 200 ) {
		  	success = true;
			  updateVariables(node.getHeaders());
			  nickname =  ((JSONObject)(node.getBody().getObject().get("data"))).get("nickname").toString();
			  userId = (int)((JSONObject)(node.getBody().getObject().get("data"))).get("id");
		  }
		  else {
		  	errorMessage = node.getBody().getObject().get("errors").toString();
		  }
		} catch (UnirestException e) {
			errorMessage = e.getMessage();
		}
		// Reflects only the most recent signin attempt.
		authenticated = success;
		return success;
	}

	//make an md5 hash
	public String makeHash(String text){
		String result = "";
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
				// two, which preserves a leading zero; for example the byte 0x0a becomes "10a" and
				// then "0a". If MD5 is unavailable, the result is "".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			result = sb.toString();
		}catch (NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendScore(String game,int lvl, int tick, double score, boolean won, String replay){
		// Joins game, level, tick and the score cut to an int with dots, then adds a fixed suffix.
		// For example, ("aliens", 0, 500, 12.7) starts with "aliens.0.500.12.", and the MD5 of the
		// whole string goes into the body.
		String hash = game + "." + lvl + "." + tick + "." + (int)score +".HASH_SALT_PLACEHOLDER";
		hash = makeHash(hash);
		boolean success = false;
		String url = host + "scores";
		// The body has the shape {score:{level,tick,score,won,replay}, platform, game, hash}.
		JSONObject json = new JSONObject();
		JSONObject scr = new JSONObject();
		scr.put("level",lvl);
		scr.put("tick", tick);
		scr.put("score",score);
		scr.put("won",won);
		scr.put("replay",replay);
		json.put("score",scr);
		json.put("platform","GVGAI");
		json.put("game",game);
		json.put("hash",hash);

		try {
			HttpResponse<JsonNode> node = Unirest.post(url)
												.header("Content-Type","application/json")
												.header("access-token",access_token)
												.header("client",client)
												.header("expiry",expiry)
												.header("uid",uid)
												.body(json.toString())
												.asJson();
			// Headers are updated before the status is checked, so new session values are kept
			// even when the upload is rejected.
			updateVariables(node.getHeaders());
			if ( node.getStatus() == 200 ) {
				success = true;
			}
			else if ( node.getBody().getObject().has("errors") ){
				errorMessage = ((JSONArray) node.getBody().getObject().get("errors")).get(0).toString();
			}
			else {
				errorMessage = node.getBody().getObject().get("error").toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		}
		return success;
	}
	public boolean guest(){
		String url = host + "guest";
		boolean success = false;
		try {
			// The server creates the guest account; its email and name become the username and
			// password for a later signin.
			HttpResponse<JsonNode> response = Unirest.post(url).asJson();
			if ( response.getStatus() == 200 ){
				success = true;
				JSONObject guest = (JSONObject)response.getBody().getObject().get("guest");
				username = guest.getString("email");
				password = guest.getString("name");
				nickname = guest.getString("nickname");
			}
			else {
				errorMessage = response.getBody().toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		}
		return success;
	}
	public boolean getScores(){
		boolean success = false;
		String url= host + "scores";
		try {
			// Sent without session headers, and the reply body must be a JSON array.
			HttpResponse<JsonNode> response = Unirest.get(url).asJson();
			if ( response.getStatus() == 200 ){
				success = true;
				scoreArray = response.getBody().getArray();
			}
			else {
				errorMessage = response.getBody().toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		}
		return success;
	}
	public boolean sendResetLink() {
		boolean success = false;
		String url = host+ "auth/password";
		try {
			HttpResponse<JsonNode> node = Unirest.post(url)
												 .field("email",username)
												 .field("redirect_url","none").asJson();
			JSONObject body = node.getBody().getObject();
			// Success needs both status 200 and a true "success" field. The server's message is
			// stored even on success so that it can be shown.
			if ( node.getStatus() == 200 && (boolean)body.get("success") ){
				success = true;
				errorMessage = body.get("message").toString();
			}
			else {
				errorMessage = body.get("errors").toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		}
		return success;
	}
	public boolean resetPassword(String token,String password,String password_confirmation){
		boolean success = false;
		String url = host + "auth/password/edit";
		try {
			HttpResponse<JsonNode> node = Unirest.put(url)
												 .field("reset_password_token",token)
												 .field("password",password)
												 .field("password_confirmation",password_confirmation).asJson();

			JSONObject body = node.getBody().getObject();
			if ( node.getStatus() == 200 && (boolean)body.get("success") ){
				success = true;
				errorMessage = "Password of "+ body.get("uid").toString() + " has been changed!";

			}else if ( node.getStatus() == 200 ){
				errorMessage = body.get("error").toString();
			}
			else {
				errorMessage = body.get("exception").toString();
			}
		} catch (UnirestException e) {
			e.printStackTrace();
		}
		return success;
	}
	public String getErrorMessage(){
		return errorMessage;
	}
}
