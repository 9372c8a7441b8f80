/*
	Stand-in for the game framework's tracks.ArcadeMachine, an engine that is not to be had here.
	It opens no window and reads no game file: from the seed it plays a run of random actions,
	writes them one a line to the action file and returns what that run gave.
 */
package tracks;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

public class ArcadeMachine{
	private static final String[] ACTIONS = {"ACTION_NIL", "ACTION_UP", "ACTION_DOWN", "ACTION_LEFT", "ACTION_RIGHT", "ACTION_USE"};

	/*
		returns {1.0 if won else 0.0, score, ticks}
	 */
	public static double[] playOneGame(String gameFile, String levelFile, String actionFile, int randomSeed){
		Random random = new Random(randomSeed);
		int ticks = 50 + random.nextInt(450);
		double score = 0;
		try ( PrintWriter out = new PrintWriter(actionFile) ){
			for ( int i = 0; i < ticks; i++ ){
				String action = ACTIONS[random.nextInt(ACTIONS.length)];
				if ( action.equals("ACTION_USE") ) score++;
				out.println(action);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
		boolean won = score * ACTIONS.length > ticks;
		return new double[]{won ? 1.0 : 0.0, score, ticks};
	}
}
