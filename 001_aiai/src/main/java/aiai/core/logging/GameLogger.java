/*
 * Appends one record per game to a per-domain data file under analysis/plays in the application
 * folder, and reads such records back as maps keyed by field. A new file starts with a version
 * line and a header naming the fields in order. Each later line holds the seed, the packed
 * per-player result, the player count and the move list, split by the ASCII record and unit
 * separators. Every write and the clearing of a file take one shared lock, so within this process
 * no two writes interleave and no header is written twice.
 */
package aiai.core.logging;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GameLogger {
    /**
     * Written as the first line of each new file; readDefaultLog refuses any file whose first line
     * differs.
     */
    private static final String VERSION_NUMBER = "1.0";
	// ASCII record and unit separator characters
	private static final String Record_Separator = Character.toString((char)0x1E);
    private static final String Unit_Separator = Character.toString((char)0x1F);     

	private static final Object LOCK = new Object();
    private static final boolean debug = false;

    /**
     * The name joins the domain name, the board size and .dat; a domain named X at size 8 gives
     * X_size_8.dat before sanitising. The folder is created on first use.
     */
    private static File getLogFile(DomainWrapper dw){
		String baseFolder = FileUtils.getAppLocation();
		File base = new File(baseFolder);
		File folder = new File(base, "analysis/plays");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		StringBuilder name = new StringBuilder();
		name.append(dw.domain().name())
			.append("_size_").append(dw.boardSize())
			.append(".dat");
		
		return new File(folder, FileUtils.sanitiseFileName(name.toString()));
	}

    // uses the default size in the file name
	public static File getLogFile(Domain dom){
		String baseFolder = FileUtils.getAppLocation();
		File base = new File(baseFolder);
		File folder = new File(base, "analysis/plays");
		if (!folder.exists()) {
			folder.mkdirs();
		}		
		StringBuilder name = new StringBuilder();
		name.append(dom.name())
			.append("_size_default")
			.append(".dat");
		return new File(folder, FileUtils.sanitiseFileName(name.toString()));
	}

	/**
	 * The header is written only when the file is missing, and must come first, because
	 * writeGameLog appends and does not create the file.
	 */
	public static void addToLog(DomainWrapper dw, int[] moves) throws IOException {
		synchronized (LOCK){
			File out = getLogFile(dw);
			if (!out.exists()){
				createHeader(out);
			}
			
			writeGameLog(out, dw.domain(), moves);
		}
	}


	public static void addToLog(DomainWrapper dw) throws IOException {
		synchronized (LOCK){
			File out = getLogFile(dw);
			if (!out.exists()){
				createHeader(out);
			}
			
			writeGameLog(out, dw.domain(), dw.actionHistory());
		}
	}

	public static void addToLog(Domain dom, int[] moves) throws IOException {
		synchronized (LOCK){
			File out = getLogFile(dom);
			if (!out.exists()){
				createHeader(out);
			}
			
			writeGameLog(out, dom, moves);
		}
	}


	public static void clearLog(Domain dom){
		synchronized (LOCK){
			File out = getLogFile(dom);
			if (out.exists()){
				out.delete();
				System.out.println("Removing file "+out.toString());
			}
		}
	}


	

	/**
	 * Writes two lines, the version and the field names Seed, Result, PlayerCount, Moves joined by
	 * the record separator; this order must match the order in which writeGameLog writes each
	 * record.
	 */
	private static void createHeader(File out) throws IOException {
		List<String> lines = new ArrayList<String>();
		lines.add(VERSION_NUMBER);
		
		StringBuilder header = new StringBuilder();		
		header.append(Fields.Seed.name());
		header.append(Record_Separator);
		header.append(Fields.Result.name());
		header.append(Record_Separator);
		header.append(Fields.PlayerCount.name());
		header.append(Record_Separator);
		header.append(Fields.Moves.name());
		lines.add(header.toString());

		Files.write(out.toPath(), lines);
	}


	private static void writeGameLog(File out, Domain dom, int[] moves) throws IOException {
		List<String> lines = new ArrayList<>();
		
		StringBuilder body = new StringBuilder();		
		body.append(dom.getSeed());
		body.append(Record_Separator);

		// Each player gets two bits holding mcScore+1, so scores from -1 to 2 fit, and player 1
		// ends up in the highest pair. With two players scoring 1 and -1 the bits are (2<<2)|0,
		// which is 8.
		int count = dom.numAgents();
		int result = 0;
		// pack each player's score (+1) into two bits
		for (int i=1; i<=count; i++){
			result <<= 2;
			int mcScore = dom.mcScore(i);
			result |= (mcScore+1);
		}
		
		body.append(result);
		body.append(Record_Separator);
		body.append(count);
		body.append(Record_Separator);
		// Moves are split by the unit separator, so they stay inside the last record field.
		for (int i=0; i<moves.length; i++){
			if (i>0) body.append(Unit_Separator);
			body.append(moves[i]);
		}
		lines.add(body.toString());
		
		// APPEND without CREATE needs the file to exist already, which the header step ensures.
		Files.write(out.toPath(), lines, StandardOpenOption.APPEND);

	}


	/**
	 * Reads the file named with the default size, taken from getLogFile(Domain), not the
	 * size-specific file that addToLog(DomainWrapper, ...) writes.
	 */
	public static List<Map<Fields,Object>> readDefaultLog(DomainWrapper dw) throws Exception {
		List<Map<Fields,Object>> results = new ArrayList<>();
		File in = getLogFile(dw.domain());

		try(FileReader fr = new FileReader(in)){
			try(BufferedReader br = new BufferedReader(fr)){
				String version = br.readLine();
				if (!version.equals(VERSION_NUMBER)){
					throw new UnsupportedOperationException("Only know how to parse version "+version+" files.");
				}
		
				
				String headerLine = br.readLine(); 
				// String.split takes a regex, but both separator characters are plain control
				// characters and match literally.
				String[] headers = headerLine.split(Record_Separator);

				String line;
				String[] fields;
				while((line=br.readLine())!=null) {
					fields = line.split(Record_Separator);
					Map<Fields,Object> gstats = new EnumMap<>(Fields.class);
					results.add(gstats);

					// Result precedes PlayerCount in the record, so read the count first.
					int playerCount  = 2;
					for (int i=0; i<headers.length && i<fields.length; i++){
						if (headers[i].equals(Fields.PlayerCount.name())){
							playerCount = Integer.parseInt(fields[i]);
						}
					}

					for (int i=0; i<fields.length; i++){
						// Each field is matched to its header by position, so field order follows
						// the header line of the file.
						Fields f = Fields.valueOf(headers[i]);
						String s = fields[i];
						// These are reset for every field; playerCount is read from the record
						// beforehand.
						long seed = -1;
						int[] result=null;
						int[] moves = null;
						switch(f){
							case Seed:
								seed = Long.parseLong(s);
								gstats.put(f, seed);
								break;
							case PlayerCount:
								playerCount = Integer.parseInt(s);
								gstats.put(f, playerCount);
								break;
							case Result:
								int resultBits = Integer.parseInt(s);
								result = new int[playerCount+1];
								// Unpacks from the lowest bit pair upward, filling from the last
								// player back to player 1 and subtracting 1; the value 8 gives
								// result[2] = -1 and result[1] = 1. Index 0 stays 0.
								for (int j=playerCount; j>0; j--){
									result[j] = (resultBits & 0x3) - 1;
									resultBits >>>= 2;
								}
								gstats.put(f,  result);
								break;
							case Moves:
								String[] ms = s.split(Unit_Separator);
								moves = decode(ms); 
								gstats.put(f, moves);
								break;
							default:
								break;
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Parses each piece as a decimal int; a piece that is not a number throws
	 * NumberFormatException.
	 */
	private static int[] decode(String[] split) throws Exception {
		int[] results = new int[split.length];
		int i=0;
		for (String s : split){
			results[i++] = Integer.parseInt(s);
		}
		return results;
	}
}
