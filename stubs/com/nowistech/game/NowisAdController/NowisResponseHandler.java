/* Stand-in for the ad SDK's reply callback: receives the body of a NowisHttpClient request. */
package com.nowistech.game.NowisAdController;

public interface NowisResponseHandler {
	void handle(String messageBody);
}
