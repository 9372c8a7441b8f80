/*
 * Holds one row of the high-score table: nickname, tick, score and user id, which only the
 * constructor sets and which are read through getters with no setters.
 */
package caki;

/*
	a row of the high-score table
 */
public class TVScore{
	private String nickname;
	private int tick;
	private double score;
	private int userId;

	public TVScore(String nickname, int tick, double score, int userId){
		this.nickname = nickname;
		this.tick = tick;
		this.score = score;
		this.userId = userId;
	}
	public String getNickname(){
		return nickname;
	}
	public int getTick(){
		return tick;
	}
	public double getScore(){
		return score;
	}
	public int getUserId(){
		return userId;
	}
}
