/*
 * Keeps a running score total and game count per player name for one domain and board size, loaded
 * from a text file under analysis/playedGameHistory when the object is built and written back by
 * persist. The first line of the file is a version string and each later line is an escaped name,
 * a score and a count, separated by commas.
 */
package aiai.core.logging;

import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

public class PlayedGameHistory {
    private static final String VERSION_NUMBER = "1.0";	

    /**
     * score is the sum of all scores added for the player and count is the number of games.
     */
    public static class PlayedGameHistoryNode{
    	public PlayedGameHistoryNode(int score, int count) {
    		this.score = score;
    		this.count = count;
    	}
    	public int score;
    	public int count;
    }

    public void addScore(int score, String playerName){
    	PlayedGameHistoryNode node = gameScores.get(playerName);
    	if (node==null){
    		node = new PlayedGameHistoryNode(0,0);
    		gameScores.put(playerName, node);
    	}
    	node.score += score;
    	node.count += 1;
    }


    /**
     * Divides the score total by twice the game count; a score of 3 over 2 games gives 3/4 = 0.75.
     * A player with no games gets 0.5.
     */
    public double getWinRatio(String playerName){
    	PlayedGameHistoryNode node = gameScores.get(playerName);
    	if (node==null || node.count==0) return 0.5;
    	return node.score/(2*(double)node.count);
    }


	/**
	 * Replaced by the first line of a loaded file and written back unchanged by persist.
	 */
	String version = VERSION_NUMBER;
	public final Map<String,PlayedGameHistoryNode> gameScores = new HashMap<>();
	
	/**
	 * Any exception while reading is dropped, so the map keeps whatever lines were read before it
	 * and the object is still built.
	 */
	public PlayedGameHistory(DomainWrapper dw) {
		try {
			File in = getLogFile(dw);
			if (in.exists()){
				try(BufferedReader br = new BufferedReader(new FileReader(in))){

					version = br.readLine();

					String line;
					while((line=br.readLine())!=null) {
						String[] vals = line.split(",");
						String key = unescape(vals[0]);
						int score = Integer.parseInt(vals[1]);
						int count = Integer.parseInt(vals[2]);
						System.out.println("Reading record in "+in.toString()+" for "+key+": "+score+","+count);
						gameScores.put(key, new PlayedGameHistoryNode(score, count));
					}
				}
			}
		}catch(Exception e) {
			
		}
		
	}

	/**
	 * Overwrites the file. The version comes first and each entry starts with a newline, so the
	 * file has no trailing newline. Entries with a null key or value are skipped.
	 */
	public void persist(DomainWrapper dw) {
		try {
			File out = getLogFile(dw);
			try(BufferedWriter br = new BufferedWriter(new FileWriter(out, false))){
				br.write(version);
				
				for (Map.Entry<String, PlayedGameHistoryNode> entries : gameScores.entrySet()) {
					if (entries.getKey()==null || entries.getValue()==null) continue;
					br.newLine();
					br.write(escape(entries.getKey()));
					br.write(",");
					br.write(Integer.toString(entries.getValue().score));
					br.write(",");
					br.write(Integer.toString(entries.getValue().count));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Doubles each backslash before turning commas into \c, so an escaped name holds no comma and
	 * the line split on commas still finds three fields.
	 */
	private static String escape(String key) {
		return key.replace("\\", "\\\\").replace(",", "\\c");
	}
	private static String unescape(String key) {
		return key.replace("\\\\", "\\").replace("\\c", ",");
	}

	public static File getLogFile(DomainWrapper dw){
		String baseFolder = FileUtils.getAppLocation();
		File base = new File(baseFolder);
		File folder = new File(base, "analysis/playedGameHistory");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		StringBuilder name = new StringBuilder();
		name.append(dw.domain().name())
			.append("_size_").append(dw.boardSize())
			.append(".txt");
		
		return new File(folder, FileUtils.sanitiseFileName(name.toString()));
	}	
}
