/*
 * Prepares a working folder for one model time step, writes the configuration, input, state and
 * meteorological files the external executable reads, runs it, and returns a State loaded from the
 * run's output folder. compute is the entry point: it builds the directory tree, calls
 * writeConfFile, optionally writes input and state, writes the forcing file, then starts the
 * process with folder as its working directory. The step's end time, formatted as
 * yyyyMMdd-HH.mm.ss, names both the configuration file and the output subfolder. The Output
 * Directory line written into the configuration must match the path that compute later reads back.
 */
package bridatia.point;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

public class RunTimeStep {
	/**
	 * Written under folder/met, where compute writes the same forcing line twice each step.
	 */
	public final static String MET_FILE = "met.txt";
	
	private String folder;
	private LocalDateTime dateTime;
	private Duration timeStep;
	private Input input;
	private State state;
	private Forcing forcing;
	/**
	 * Three template file paths: index 0 is copied before the TIME section, 1 between TIME and
	 * OUTPUT, 2 at the end, so fewer than three entries throws ArrayIndexOutOfBoundsException.
	 */
	private String[] confFileParts;
	
	public RunTimeStep(String folder, LocalDateTime dateTime, Duration timeStep, Input input, 
			State state, Forcing forcing, String[] confFileParts) {
		
		this.folder = folder;
		this.dateTime = dateTime;
		this.timeStep = timeStep;
		this.input = input;
		this.state = state;
		this.forcing = forcing;
		this.confFileParts = confFileParts;

	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}
	
	public Duration getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(Duration timeStep) {
		this.timeStep = timeStep;
	}

	public Input getInput() {
		return input;
	}

	public void setInput(Input input) {
		this.input = input;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
	
	public Forcing getForcing() {
		return forcing;
	}

	public void setForcing(Forcing forcing) {
		this.forcing = forcing;
	}

	public String[] getConfFileParts() {
		return confFileParts;
	}

	public void setConfFileParts(String[] confFileParts) {
		this.confFileParts = confFileParts;
	}



	public State compute(String bridatiaExec, boolean writeInput, boolean writeState, boolean printToConsole) throws IOException, InterruptedException {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH.mm.ss");
		// Relative to folder and named by the step's end time, so each step writes to its own
		// subfolder.
		String outputFolder = "output/" + dateTime.format(formatter);

		// create the directory structure
		try {
			// createDirectory creates a single level and throws if the directory already exists,
			// so levels are created parent first and an existing directory is ignored.
			Files.createDirectory(FileSystems.getDefault().getPath(folder));
		} catch(IOException e) {
			//if it fails, it fails.
		}
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/input"));
		} catch(IOException e) {
			//if it fails, it fails.
		}
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/state"));
		} catch(IOException e) {
			//if it fails, it fails.
		}
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/met"));
		} catch(IOException e) {
			//if it fails, it fails.
		}
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/output"));
		} catch(IOException e) {
			//if it fails, it fails.
		}		
		try {
			Files.createDirectory(FileSystems.getDefault().getPath(folder + "/" + outputFolder));
		} catch(IOException e) {
			//if it fails, it fails.
		}
		
		
		// The returned path includes folder and is passed unchanged as the executable's argument.
		String configFile = writeConfFile();

		if(writeInput) {
			input.writeToFiles(folder + "/input");
		}
		if(writeState) {
			state.writeToFiles(folder + "/state");
		}
		
		try {
			String metFile = folder + "/met/" + MET_FILE;
		    // Opened with append set to false, so the file holds only this step's forcing.
		    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(metFile, false)));
		    out.println(forcing.toFileLine());
		    out.println(forcing.toFileLine());
		    out.close();
		} catch (IOException e) {
		 	//if it fails, it fails.
		}
		
		ProcessBuilder pb = new ProcessBuilder(bridatiaExec, configFile);
		pb.directory(new File(folder));
		// Standard error joins standard output, so the loop below drains both.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// The child's output is read to the end even when not printed, so this loop only returns
		// once the process closes its output. A non-zero exit code throws, so no state is read
		// from a failed run.
		while ((line = br.readLine()) != null) {
			if(printToConsole) {
				System.out.println(line);
			}
		}
		br.close();
		if (process.waitFor() != 0) {
			throw new IOException(bridatiaExec + " exited with code " + process.exitValue());
		}
		// The new State carries dateTime, the step's end, and is read from the subfolder the
		// configuration named as output.
		return new State(dateTime, folder + "/" + outputFolder);
	}
	
	public String writeConfFile() throws IOException {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH.mm.ss");
		// Uses the same timestamp format as the output subfolder, so one step maps to one
		// configuration file.
		String configFile = folder + "/Configuration_" + dateTime.format(formatter) + ".txt";
		
		try {
			// The writer below opens in append mode, so without this delete a rerun of the same
			// timestamp would add a second configuration after the old one; a missing file just
			// throws and is ignored.
			Files.delete(FileSystems.getDefault().getPath(configFile));
		} catch(IOException e) {
			//if it fails it fails.
		}
		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile, true)));

		include(out, confFileParts[0]);
		
		// The step ends at dateTime and starts one timeStep earlier, so a three-hour timeStep
		// gives Model Start three hours before Model End.
		LocalDateTime start = dateTime.minus(timeStep);
		LocalDateTime end = dateTime; 
		
		formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy-HH:mm:ss");
		out.println("[TIME]");
		// getSeconds drops fractions of a second, so a 90-minute step is written as 5400/3600.0 =
		// 1.5.
		out.println("Time Step\t\t\t= " + timeStep.getSeconds()/3600.0 + "\t#(hours)");
		out.println("Min Time Step\t\t= 6\t#(sec)");
		out.println("Model Start\t\t\t= " + start.format(formatter));
		out.println("Model End\t\t\t= " + end.format(formatter));
		out.println("");
		
		include(out, confFileParts[1]);
		
		formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH.mm.ss");
		out.println("[OUTPUT]");
		out.println("Output Directory\t= output/" + dateTime.format(formatter) + "/");
		// compute writes state files to folder/state when writeState is set.
		out.println("Initial State Directory\t= state/");

		
		out.println("");
		out.println("################ PIXEL DUMPS ###################################################");
		out.println(""); 
		out.println("Number of Output Pixels    = 0");
		
		out.println("");
		out.println("################ MODEL STATE ################################################### ");
		out.println(""); 
		out.println("Number of Model States     =  1");
		out.println("");  
		
		
		formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy-HH:mm:ss");
		// The single state date is the step end, the same time carried by the State that compute
		// returns.
		out.println("State Date               1 =  " + dateTime.format(formatter));
		out.println("");
		
		include(out, confFileParts[2]);
		
		out.close();
		
		return configFile;
	}

	private void include(PrintWriter targetFile, String sourceFile) throws FileNotFoundException {
		// Lines are copied with println, so line terminators become the platform separator and a
		// final line without a newline gains one.
		Scanner source = new Scanner(new File(sourceFile));
		while(source.hasNextLine()) {
			String line = source.nextLine();
			targetFile.println(line);
		}
		source.close();
	}

}
