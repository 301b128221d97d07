/*
 * Plays MIDI resources through the mobile media Player API, with a state code given to the
 * constructor choosing how players are made. In states 0, 1 and 5 the constructor builds one
 * Player per resource name up front, and play picks from that array. In states 6 and 7, play
 * creates a fresh Player from the resource each time. All fields are static, so every instance
 * shares one player set and one current player, and play stops the current player before starting
 * another.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MidiPlayer {
	/**
	 * currentPlayer is null whenever nothing is sounding, which stopCurrent relies on.
	 */
	static Player players[], currentPlayer;
	static int state;
	static String resourceNames[];

	MidiPlayer(int state, String resourceNames[]) {
		this.state = state;
		this.resourceNames = resourceNames;
		// States 4 and 6 build nothing here: state 6 loads on each play, and play has no case for
		// 4, so it plays nothing.
		if (state == 6 || state == 4) {
			return;
		} else {
			loadPlayers(resourceNames);
		}
	}

	void loadPlayers(String resourceNames[]) {
		InputStream is;
		switch (state) {
		case 0:
			try {
				players = new Player[resourceNames.length];
				for (int i = 0; i < resourceNames.length; i++) {
					String filename = "/" + resourceNames[i];
					System.out.println(filename);
					is = this.getClass().getResourceAsStream(filename);
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].realize();
					// Only state 0 prefetches; states 1 and 5 stop at realize.
					players[i].prefetch();
					is = null;
				}
			} catch (MediaException e) {
				// A failure ends the loop, so entries after the failing index stay null.
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}
			break;
		case 1:
		case 5:
			try {
				players = new Player[resourceNames.length];
				for (int i = 0; i < resourceNames.length; i++) {
					String filename = "/" + resourceNames[i];
					System.out.println(filename);
					is = this.getClass().getResourceAsStream(filename);
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].realize();
					is = null;
				}
			} catch (MediaException e) {
				System.out.println(e.toString());
			} catch (IOException e) {
				System.out.println(e.toString());
			}
			break;
		default:
			break;
		}
	}

	void loadPlayer(int resourceNo) {
		try {
			// On failure currentPlayer keeps its earlier value, which after stopCurrent is null.
			currentPlayer = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/" + resourceNames[resourceNo]),
					"audio/midi");
		} catch (IOException e) {
		} catch (MediaException e) {
		}
	}

	void play(int no, int loopCount) {
		if (no < 0)
			return;
		stopCurrent();
		try {
			switch (state) {
			case 0:
			case 1:
			case 5:
				// a loop count of 0 means loop indefinitely
				if (loopCount == 0) {
					loopCount = -1;
				}
				currentPlayer = players[no];
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.start();
				break;
			case 6:
			case 7:
				if (loopCount == 0) {
					loopCount = -1;
				}
				// players are created on demand in these states
				loadPlayer(no);
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.start();
				break;
			}
		} catch (Exception t) {
			System.out.println("state:" + state + " no:" + no + " Bug:" + t);
		}
	}

	void stopCurrent() {
		switch (state) {
		case 0:
		case 1:
		case 5:
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
					// The player is deallocated but not closed, because the array still holds it
					// for later plays.
					currentPlayer.deallocate();
					currentPlayer = null;
				}
			} catch (MediaException e) {
			}
			break;
		case 6:
		case 7:
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
					currentPlayer.deallocate();
					// These players are closed because each play creates a new one.
					currentPlayer.close();
					currentPlayer = null;
				}
			} catch (MediaException e) {
			}
			break;
		}
	}
}
