/*
	Stand-in for the online high-score server, which is not to be had here. It keeps users, sign-ins,
	reset tokens and scores in memory, listens on 127.0.0.1 and answers the calls of GVGAIHighScoreClient.
	Start: HighScoreServer <port>
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

public class HighScoreServer{
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, JSONObject> sessions = new HashMap<>();
	private final Map<String, JSONObject> resetTokens = new HashMap<>();
	private final List<JSONObject> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException{
		int port = new HighScoreServer().start(Integer.parseInt(args[0]));
		System.out.println("High-score server stand-in on http://127.0.0.1:" + port + "/");
	}

	/*
		listen on the port (0: a free one) and return it
	 */
	public int start(int port) throws IOException{
		// Unlike the online server, this stub binds to the loopback address only, and it keeps
		// users, sessions and scores in memory, so they are gone when it exits.
		HttpServer server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress())
				.setListenerPort(port).registerHandler("*", this::handle).create();
		server.start();
		return server.getLocalPort();
	}

	private synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException{
		URI uri = URI.create(request.getRequestLine().getUri());
		String body = request instanceof HttpEntityEnclosingRequest
				? EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8) : "";
		Map<String, String> params = new HashMap<>();
		String form = Objects.toString(uri.getRawQuery(), "") + (body.startsWith("{") ? "" : "&" + body);
		for ( NameValuePair pair : URLEncodedUtils.parse(form, StandardCharsets.UTF_8) ){
			params.put(pair.getName(), Objects.toString(pair.getValue(), ""));
		}
		JSONObject user = users.get(params.get("email"));
		String password = params.getOrDefault("password", "");
		Object answer;
		int status = 200;
		switch ( request.getRequestLine().getMethod() + " " + uri.getPath() ){
			case "POST /auth":
				if ( user != null || params.getOrDefault("email", "").isEmpty() || password.isEmpty()
						|| params.getOrDefault("nickname", "").isEmpty() ){
					status = 422;
					String reason = user != null ? "Email has already been taken" : "Email, password and nickname can't be blank";
					answer = new JSONObject().put("errors", new JSONObject().put("full_messages", new JSONArray().put(reason)));
				}
				else {
					addUser(params.get("email"), password, params.get("nickname"));
					answer = new JSONObject().put("status", "success");
				}
				break;
			case "POST /auth/sign_in":
				if ( user == null || !user.getString("password").equals(password) ){
					status = 401;
					answer = errors("Invalid login credentials. Please try again.");
				}
				else {
					String token = UUID.randomUUID().toString();
					sessions.put(token, user);
					response.setHeader("access-token", token);
					response.setHeader("client", UUID.randomUUID().toString());
					response.setHeader("expiry", String.valueOf(System.currentTimeMillis() / 1000 + 14 * 24 * 3600));
					response.setHeader("uid", user.getString("email"));
					answer = new JSONObject().put("data", new JSONObject().put("id", user.getInt("id")).put("nickname", user.getString("nickname")));
				}
				break;
			case "POST /guest":
				int number = users.size() + 1;
				String name = UUID.randomUUID().toString();
				JSONObject guest = addUser("guest" + number + "@guest.local", name, "Guest" + number);
				answer = new JSONObject().put("guest", new JSONObject().put("email", guest.getString("email")).put("name", name)
						.put("nickname", guest.getString("nickname")));
				break;
			case "POST /scores":
				JSONObject player = request.containsHeader("access-token") ? sessions.get(request.getFirstHeader("access-token").getValue()) : null;
				if ( player == null ){
					status = 401;
					answer = errors("You need to sign in or sign up before continuing.");
				}
				else {
					JSONObject json = new JSONObject(body);
					JSONObject score = json.getJSONObject("score");
					scores.add(new JSONObject().put("name", json.getString("game")).put("level", score.getInt("level"))
							.put("nickname", player.getString("nickname")).put("tick", score.getInt("tick"))
							.put("score", score.getDouble("score")).put("user_id", player.getInt("id")));
					scores.sort(Comparator.comparingDouble(s -> -s.getDouble("score")));
					answer = new JSONObject().put("success", true);
				}
				break;
			case "GET /scores":
				JSONArray all = new JSONArray();
				for ( JSONObject score : scores ){
					// a decimal even when whole (12.0), which org.json's writer would cut to 12
					String decimal = String.valueOf(score.getDouble("score"));
					all.put(new JSONObject(score.toMap()).put("score", (JSONString) () -> decimal));
				}
				answer = all;
				break;
			case "POST /auth/password":
				if ( user == null ){
					status = 404;
					answer = new JSONObject().put("success", false)
							.put("errors", new JSONArray().put("Unable to find user with email '" + params.get("email") + "'."));
				}
				else {
					String token = UUID.randomUUID().toString();
					resetTokens.put(token, user);
					// This stub sends no email, although the answer says one was sent: the reset
					// token is only printed to standard output, so whoever tests the reset reads
					// it from the console and passes it as reset_password_token to PUT
					// /auth/password/edit.
					System.out.println("Reset token for " + user.getString("email") + ": " + token);
					answer = new JSONObject().put("success", true)
							.put("message", "An email has been sent to '" + user.getString("email") + "'.");
				}
				break;
			case "PUT /auth/password/edit":
				JSONObject owner = resetTokens.get(params.get("reset_password_token"));
				if ( owner == null ){
					status = 404;
					answer = new JSONObject().put("exception", "Reset password token is invalid.");
				}
				else if ( !password.equals(params.get("password_confirmation")) ){
					answer = new JSONObject().put("success", false).put("error", "Password confirmation doesn't match Password.");
				}
				else {
					owner.put("password", password);
					resetTokens.remove(params.get("reset_password_token"));
					answer = new JSONObject().put("success", true).put("uid", owner.getString("email"));
				}
				break;
			default:
				status = 404;
				answer = errors("Not found.");
		}
		response.setStatusCode(status);
		response.setEntity(new StringEntity(answer.toString(), ContentType.APPLICATION_JSON));
	}

	private JSONObject addUser(String email, String password, String nickname){
		JSONObject user = new JSONObject().put("id", users.size() + 1).put("email", email).put("password", password).put("nickname", nickname);
		users.put(email, user);
		return user;
	}

	private static JSONObject errors(String message){
		return new JSONObject().put("errors", new JSONArray().put(message));
	}
}
