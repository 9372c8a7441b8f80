/*
 * Runs the JavaFX client for playing GVGAI games: after the login screen it shows a game list, a
 * level choice, the game's picture and the server's high scores for that game and level. The
 * controller's state (game, level and the scores map) is filled by the selection listeners and by
 * processScores, and setHighScores reads it back into the table. startGame runs the chosen game on
 * a worker thread, uploads the result through the shared client, then hands a runnable back to the
 * FX thread to show the status and refresh scores. main holds a fixed local port so that only one
 * copy runs, and start must store the stage before either scene switch is used.
 */
package caki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.json.JSONArray;

import tracks.ArcadeMachine;

public class ClientGUI extends Application implements Initializable{
	@FXML
	private ListView games;
	@FXML
	private	ImageView gameImage;
	@FXML
	private ComboBox levelcb;
	@FXML
	private	Label tfNickname;
	@FXML
	Button btnStartGame;
	@FXML
	Button btnSignOut;
	@FXML
	BorderPane borderPane;
	@FXML
	Label lbStatus;
	@FXML
	private TableView<TVScore> highscores;
	@FXML
	private TableColumn<TVScore,String> nicknameColumn;
	@FXML
	private TableColumn<TVScore,Integer> tickColumn;
	@FXML
	private TableColumn<TVScore,Double> scoreColumn;

	/**
	 * Static because changeScene is static and FXMLLoader builds separate controller instances; it
	 * is set only in start, so start must run before changeScene or changeToLogin.
	 */
	private static Stage stage;
	private String separator = "/";
	private Random random = new Random();
	private String game;
	private int level;
	/**
	 * Maps game name to level index to score rows; it stays null until processScores sees at least
	 * one record.
	 */
	private Map<String,Map<Integer,List<TVScore>>> scores;
	/**
	 * Written by the worker thread in startGame and read later by the runnable that runs on the FX
	 * thread.
	 */
	private String statusMessage = "";
	private static final int PORT = 57684;
	/**
	 * Kept in a static field so the port stays bound for the whole life of the process.
	 */
	private static ServerSocket socket;

	public static void main(String[] args){

		/*
			check if another application is running
		 */
		try {
			// If the port is already bound on this host, the constructor throws IOException, which
			// is taken to mean another instance is running. An UnknownHostException is ignored and
			// the launch goes ahead.
			socket = new ServerSocket(PORT, 10, InetAddress.getLocalHost());
		} catch (UnknownHostException e) {
		} catch (IOException e) {
			System.out.println("Only one instance of this program can be run! Please close other application" +
							   " and then start a new one!");
			System.exit(0);
		}
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception{
		stage = primaryStage;
		Parent login = FXMLLoader.load(ClientGUI.class.getResource("authentication.fxml"));
		Scene loginScene = new Scene(login);
		stage.setTitle("GVGAI Games(Login or Play as Guest)");
		stage.setScene(loginScene);
		stage.setResizable(false);
		stage.show();
	}

	/*
		process Json data from server
	 */
	public void processScores(JSONArray scr){
		// Reset first so that an empty array leaves scores null, which setHighScores treats as
		// having no scores.
		scores = null;
		for ( Object o: scr.toList()){
			// Each record must be a map with name, level, nickname, tick, score and user_id, whose
			// number types match the casts below.
			HashMap ob = (HashMap)o;
			String game = ob.get("name").toString();
			int level = (int)ob.get("level");
			if ( scores == null ){
				scores = new HashMap<>();
			}
			if ( scores.get(game) == null ){
				scores.put(game,new HashMap<>());
			}
			if ( scores.get(game).get(level) == null ){
				// Lists are created as observable lists so that setHighScores can cast them and
				// give them to the table directly.
				scores.get(game).put(level, FXCollections.observableArrayList());
			}
			scores.get(game).get(level).add(
					new TVScore(ob.get("nickname").toString(),
								(int)ob.get("tick"),
								(double)ob.get("score"),
								(int)ob.get("user_id"))
			);
		}

	}

	/*
		set high scores for each game
	 */
	public void setHighScores(){
		boolean hasScores = false;
		if ( scores != null ) {
			// level is the zero-based combo box index. For example, "Level 1" gives level 0, so
			// the lookup is scores.get(game).get(0), and the server's level numbers must use the
			// same base.
			if ( scores.get(game) != null && scores.get(game).get(level) != null ) {
				highscores.setItems((ObservableList<TVScore>) scores.get(game).get(level));
				hasScores = true;
			}
		}
		if ( !hasScores ){
			// An empty list clears the rows of the previous game or level instead of leaving them
			// on screen.
			highscores.setItems(FXCollections.observableArrayList());
		}
	}

	/*
		exchanging scene
	 */
	public static void changeScene() {
		Parent root = null;
		try {
			root = FXMLLoader.load(ClientGUI.class.getResource("ClientGUI2.fxml"));
		} catch (IOException e) {
			e.printStackTrace();
        }
		Scene scene = new Scene(root);
		stage.setTitle("Play GVGAI Games");

		stage.setScene(scene);
	}
	public void changeToLogin(){
		Parent root = null;
		try {
			root = FXMLLoader.load(ClientGUI.class.getResource("authentication.fxml"));
		} catch (IOException e) {
			e.printStackTrace();
        }
		Scene scene = new Scene(root);
		stage.setTitle("GVGAI Games(Login or Play as Guest)");
		stage.setResizable(false);
		stage.setScene(scene);
		// Signing out clears the shared client's flag; the session header values stay stored.
		authentication.getClient().authenticated = false;
	}
	/*
		initialize event handlers:
			+ list view
			+ combo box
			+ tables
	 */
	public void initialize(URL location, ResourceBundle resources) {
		//update high scores
		if ( authentication.getClient().getScores() ) {
			processScores(authentication.getClient().getScoreArray());
		}
		nicknameColumn .setCellValueFactory(new PropertyValueFactory<TVScore, String>("nickname"));
        tickColumn .setCellValueFactory(new PropertyValueFactory<TVScore, Integer>("tick"));
        scoreColumn .setCellValueFactory(new PropertyValueFactory<TVScore, Double>("score"));

		// Rows whose user_id equals the signed-in user's id are painted green. Other rows reset
		// the style because TableView reuses row objects for different items.
		highscores.setRowFactory( tv -> new TableRow<TVScore>(){
			@Override
			public void updateItem(TVScore score,boolean empty){
				super.updateItem(score,empty);
				if ( score == null ){
					setStyle("");
				}else if ( score.getUserId() == authentication.getClient().getUserId() ){
					setStyle("-fx-background-color: limegreen;");
				}
				else setStyle("");
			}
		});
		// Each name builds both the picture path images/<name>.png and the game path
		// examples/gridphysics/<name>.txt in startGame.
		List<String> values = Arrays.asList("aliens", "angelsdemons", "assemblyline", "avoidgeorge", "bait", "beltmanager",
				"blacksmoke", "boloadventures", "bomber", "bomberman", "boulderchase","boulderdash", "brainman",
				"butterflies","cakybaky", "camelRace", "catapults", "chainreaction", "chase", "chipschallenge", "clusters",
				"colourescape", "chopper", "cookmepasta", "cops", "crossfire", "defem", "defender", "digdug", "dungeon",
				"eighthpassenger","eggomania", "enemycitadel", "escape", "factorymanager", "firecaster", "fireman",
				"firestorms", "freeway", "frogs", "garbagecollector", "gymkhana", "hungrybirds", "iceandfire", "ikaruga",
				"infection", "intersection", "islands", "jaws", "killBillVol1", "labyrinth", "labyrinthdual", "lasers",
				"lasers2", "lemmings", "missilecommand", "modality","overload", "pacman", "painter", "pokemon", "plants","plaqueattack",
				"portals", "racebet", "racebet2", "realportals", "realsokoban", "rivers", "roadfighter", "roguelike","run",
				"seaquest","sheriff", "shipwreck", "sokoban","solarfox", "superman", "surround", "survivezombies", "tercio",
				"thecitadel","thesnowman", "waitforbreakfast", "watergame", "waves", "whackamole", "wildgunman",
				"witnessprotection", "wrapsokoban","zelda","zenpuzzle");
		games.setItems(FXCollections.observableList(values));
		List<String> levels = Arrays.asList("Level 1","Level 2","Level 3","Level 4","Level 5");
		levelcb.setItems(FXCollections.observableList(levels));
		// Registered before selectFirst so that the first selection fires it and sets level to 0.
		levelcb.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			level = (int)newValue;
			setHighScores();
		});
		levelcb.getSelectionModel().selectFirst();

		// Stores the game, loads its picture through readFile and refreshes the table. A failed
		// load is only printed, and the previous picture stays.
		games.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			game = newValue.toString();
			String path = "images" + separator + newValue + ".png";
			Image i = null;
			try (InputStream is = readFile(path)) {
				i = new Image(is);
				gameImage.setImage(i);
			}catch (Exception e){
				e.printStackTrace();
			}
			if ( i != null && i.isError() ) System.out.println(i.isError());
			setHighScores();
		});
		// Fires the listener above, so game is set before the start button can be used.
		games.getSelectionModel().selectFirst();
		tfNickname.setText(authentication.getClient().getNickname());
		lbStatus.setText("Logged in as " + authentication.getClient().getNickname());
	}
	public static void printContents(String path) {
		// The code source location is either the jar file or a classes directory, and isFile tells
		// the two apart.
		File jarFile = new File(ClientGUI.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		if(jarFile.isFile()) {  // Run with JAR file
			try {
				JarFile jar = new JarFile(jarFile);

				final Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
				while(entries.hasMoreElements()) {
					final String name = entries.nextElement().getName();
					// Keeps only entries under the given folder, for example "images/aliens.png"
					// for the path "images".
					if (name.startsWith(path + "/")) { //filter according to the path
						System.out.println(name);
					}
				}
				jar.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else { // Run with IDE
			// Outside a jar, the resource folder is a real directory, and its files are listed
			// from the file system.
			final URL url = ClientGUI.class.getResource("/" + path);
			if (url != null) {
				try {
					final File apps = new File(url.toURI());
					for (File app : apps.listFiles()) {
						System.out.println(app);
					}
				} catch (URISyntaxException ex) {
				}
			}
		}
	}
	public static boolean runningAsJar(){
		// The URL of this class's own .class resource has the "jar:" scheme only when it is loaded
		// from a jar.
		String className = ClientGUI.class.getName().replace('.', '/');
		String classJar =  ClientGUI.class.getResource("/" + className + ".class").toString();
		return classJar.startsWith("jar:");
	}
	/**
	 * Inside a jar the path gets a leading "/" so it resolves from the jar root rather than
	 * relative to package caki; for example "images/aliens.png" becomes "/images/aliens.png". If
	 * no resource is found, it falls back to a file relative to the working directory and returns
	 * null if that also fails.
	 */
	public static InputStream readFile(String path){
		if ( runningAsJar() )
			path = "/"+ path;
		InputStream is = ClientGUI.class.getResourceAsStream(path);
		if ( is == null ){
			try{
				File f = new File(path);
				is = new FileInputStream(f);
			}catch (Exception e){
				System.out.println(e.getMessage());
			}
		}
		return is;
	}

	/*
		start the game after pressing start button
	 */
	public void startGame()
	{
		// Runs on the FX thread through runLater once the worker is done. It waits 500 ms, shows
		// the status, fetches the scores again and re-enables the controls.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				lbStatus.setText(statusMessage);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if ( authentication.getClient().getScores() ) {
					processScores(authentication.getClient().getScoreArray());
				}
				setHighScores();
				btnStartGame.setDisable(false);
				btnSignOut.setDisable(false);
				borderPane.setDisable(false);
			}
		};
		// Controls are disabled so that a second game or a sign-out cannot start while a game is
		// running.
		btnStartGame.setDisable(true);
		btnSignOut.setDisable(true);
		borderPane.setDisable(true);
		final String gamepath =  "examples" +separator+ "gridphysics" + separator +	game + ".txt";
		// For example, game "aliens" at level 0 gives examples/gridphysics/aliens_lvl0.txt.
		final String levelpath = "examples" + separator + "gridphysics" + separator + game + "_lvl" + level + ".txt";
		final String replay = "replay.rpl";
		// The game runs on its own thread so that the FX thread keeps drawing the window while the
		// game plays.
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// Result indices as used below: 0 equal to 1.0 means won, 1 is the score and 2 is
				// the tick count, cut to an int.
				double[] scores = ArcadeMachine.playOneGame(gamepath, levelpath,replay, random.nextInt());
				GVGAIHighScoreClient client = authentication.getClient();
				String rpl = null;
				try {
					// The replay file named above is turned into a string and sent along with the
					// score.
					rpl = ReplayZipperEncoder.process("./replay.rpl");
					boolean success = client.sendScore(game,level,(int)scores[2],scores[1],scores[0] == 1.0,rpl);
					if ( !success ) {
						statusMessage = "Error sending score: "+client.getErrorMessage();
						System.out.println(client.getErrorMessage());
					}
					else {
						statusMessage = "Score succesfully sent.";
					}
				} catch (IOException e) {
					statusMessage = "Error sending score: " + e.getMessage();
					e.printStackTrace();
				}
				// statusMessage is set before this call, so the runnable always sees the outcome
				// of this game.
				Platform.runLater(r);
			}
		});
		lbStatus.setText("Starting game: "+ game);
		t.start();

	}


}
