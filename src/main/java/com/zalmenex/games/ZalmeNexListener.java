package com.zalmenex.games;

/** The game's side of the ad manager: it receives the gold that ads earned. */
public interface ZalmeNexListener {
	void getFreeGoldSucc(int num);
}
