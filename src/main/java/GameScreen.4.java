import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public Image[][][] spriteFrames;
	public Image[][] spriteSheets;
	public int currentMode;
	public boolean initialized;
	public boolean paused;
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	public boolean needsRepaint;
	public String[] textLines;
	public int selection;
	public int currentTrack;
	public boolean soundOff;
	public boolean dialogDone;
	public short[] layoutTable;
	public byte[] beatPatterns;
	public static final Image[] icons;
	// gameState: [1]=score [7]=result text timer [12]=font height [14]=current label id [15]=label width
	// [19]=score multiplier [20]=speed [21]=target speed [26]=pending score [27]=result text width
	// [36]=balance position [37]=balance velocity [42..]=beat results
	public static final int[] gameState;
	public String currentLabel;
	public String lastResultText;
	public String[][] textTables;
	public String[] labels;
	public String[] infoLines;
	public static final char[] glyphChars;
	public static final char[] fontCharset;
	public int level2;
	public int trackLength;
	public int activeEvent;
	public boolean rhythmMode;
	public boolean balanceMode;
	public byte[] markCodes;
	public byte[] counters;
	public byte[] difficultyMap;
	public int animTicks;
	public int cols;
	public int screenId;
	public int viewMode;
	public int cameraX;
	public int targetX;
	public int energy;
	public int cameraX3;
	public int cameraY2;
	public int[] pointPositions;
	public byte[] chartData;
	public int currentScreen;

	private void advanceTrack(long step, int mode) {
		if (currentScreen == 388) {
			return;
		}
		switch (mode) {
			case 1:
			case 3:
				{
					if (gameState[9] > 0) {
						// At gameState[9] = 1000 the factor is (128 - 96)/256, so a step of 80
						// becomes 10 and the timer drops to 990.
						step = step * (128 - gameState[9] * 96 / 1000) >> 8;
						gameState[9] -= step;
					}
					int distanceGain = (int) step;
					// Speed adds up to a quarter: at 72000, (72000 << 6)/72000 = 64, giving
					// 320/256 = 1.25×.
					long travel = step * (256 + (gameState[20] << 6) / 72000) >> 8;
					if (animTicks != -1) {
						// Chart event layout: type byte, start short (×50), length byte (×50),
						// then a size byte at +4.
						int eventStart = readShort(animTicks + 1) * 50;
						byte eventType = chartData[animTicks];
						int eventLength = (chartData[animTicks + 3] & 0xff) * 50;
						if (cameraX >= eventStart) {
							if (eventType != 3 && eventType != 2) {
								if (eventType == 4 && activeEvent == animTicks && (balanceMode || rhythmMode)
										&& cameraX < eventStart + eventLength && cameraX + travel >= eventStart + eventLength) {
									int patternPos = 4;
									// gameState[18] packs group (mod 4) and level (/4 mod 3). A
									// value of -1 uses a fixed bonus of 2000.
									int group = gameState[18] % 4;
									int level = gameState[18] / 4 % 3;
									int bonus;
									if (gameState[18] != -1) {
										for (int g = 0; g < group; g++) {
											patternPos += beatPatterns[g] << 2;
										}
										int found = -1;
										// Finds the (gameState[10])-th 4-byte record of the group
										// whose byte 3 has the level bit set. Byte 2 of that
										// record is the bonus / 50.
										while (found < gameState[10]) {
											if ((beatPatterns[patternPos + 3] & 1 << level) != 0) {
												found++;
											}
											patternPos += 4;
										}
										bonus = (beatPatterns[patternPos - 2] & 0xff) * 50;
									} else {
										bonus = 2000;
									}
									int quality;
									if (mode == 1) {
										int accuracy;
										if (balanceMode) {
											int percent;
											if (gameState[36] > 0) {
												// Position ±65536 maps to 0% and centre maps to
												// 100%. Below 50% the accuracy goes negative and the
												// beat fails.
												percent = 100 - (gameState[36] * 100 >> 16);
											} else {
												percent = 100 + (gameState[36] * 100 >> 16);
											}
											accuracy = (percent - 50) * 90 / 50;
										} else {
											accuracy = (gameState[35] / counters[1] - 50) * 90 / 50;
										}
										if (accuracy >= 0) {
											// Rounds to multiples of 7. Accuracy 0 gives 14 and 90
											// gives 98; 98/26 = 3 picks labels[29], and a failure
											// picks labels[33].
											quality = (accuracy + 14) / 7 * 7;
											gameState[33]++;
										} else {
											quality = 0;
										}
										showMessage(labels[(quality == 0 ? 433 : 432 - quality / 26) - 400], 11, 160);
										gameState[8] = 40;
									} else if ((quality = (chartData[animTicks + 4 + (chartData[animTicks + 4] > 5 ? 4 : 2)] >> 4 & 0xf) * 7) != 0) {
										String text = labels[beatPatterns[patternPos - 4]];
										if (beatPatterns[patternPos - 3] != -1) {
											text = text + " + " + labels[beatPatterns[patternPos - 3]];
										}
										showMessage(text, 11, 160);
										gameState[8] = 50;
									}
									gameState[10]++;
									if (quality != 0) {
										// Adds an offset of -4..+2 taken from the event start.
										int points = quality + eventStart % 7 - 4;
										if (mode == 3 && points >= 75 && !balanceMode) {
											gameState[9] = 1000;
										}
										gameState[26] += points * bonus / 100 * gameState[19];
										gameState[21] += points * bonus / 100 * gameState[19];
										lastResultText = String.valueOf(points * bonus / 100) + " X " + String.valueOf(gameState[19]);
										if (gameState[21] > 72000) {
											gameState[21] = 72000;
										}
										if (gameState[19] < 8) {
											gameState[19]++;
										}
										if (mode == 1) {
											gameState[2] = 19;
										}
									} else {
										vibrate((long) 200);
										gameState[26] = 0;
										lastResultText = String.valueOf(bonus >> 1) + " X " + String.valueOf(gameState[19]);
										gameState[3] = 30;
										gameState[19] = 1;
										gameState[21] = 0;
										gameState[25] = 80;
									}
									gameState[7] = 60;
									gameState[27] = measureWidth(lastResultText);
									if (mode == 1) {
										// store the achieved mark back into the chart event
										byte mark = (byte) (markCodes[quality != 0 ? 1 : 0] + 1 | quality / 7 << 4);
										byte eventSize;
										if ((eventSize = chartData[animTicks + 4]) > 5) {
											// Large events repeat a 5-byte entry. Only k = 3 lands
											// on animTicks + 8, the slot line 120 reads. Small
											// events use animTicks + 6.
											for (int k = 3; k < eventSize; k += 5) {
												chartData[animTicks + 4 + 1 + k] = mark;
											}
										} else {
											chartData[animTicks + 4 + 2] = mark;
										}
									}
									if (balanceMode) {
										gameState[29] = -1;
									}
								}
							} else {
								// stop exactly in the middle of the event
								int toMiddle;
								// Event types 2 and 3 halt the camera exactly at their middle.
								// Line 319 tests that exact position, and line 322 steps one unit
								// past it so the stop is not repeated.
								if ((toMiddle = eventStart + (eventLength >> 1) - cameraX) != 0) {
									if (toMiddle > 0 && travel > toMiddle) {
										travel = toMiddle;
									}
								} else {
									distanceGain = 0;
									travel = 0L;
								}
							}
						}
					}
					gameState[0] += distanceGain;
					cameraX = (int) (cameraX + travel);
					if (mode == 1 && cameraX < level2 - 5100) {
						gameState[22] = gameState[0];
					}
					updateEvents();
					break;
				}
			default:
				break;
		}
	}

	private void scrollLabel(long keys, int labelId) {
		if (labelId != gameState[14]) {
			gameState[14] = labelId;
			currentLabel = getText(labelId);
			gameState[15] = measureWidth(currentLabel);
			gameState[4] = -840;
			gameState[13] = 0;
			if (!soundOff) {
				playClick();
			}
			dialogDone = false;
		}
		if ((keys & 0x10010L) != 0L) {
			gameState[4] += 960;
			gameState[13] = 40;
		} else if ((keys & 0x20040L) != 0L) {
			gameState[4] -= 960;
			gameState[13] = 40;
		} else if (gameState[13] == 0) {
			if (gameState[4] < 46080) {
				gameState[4] += 2880;
			} else {
				gameState[4] += 360;
			}
		} else {
			gameState[13]--;
		}
		// wrap the scroll position around the label width
		int span = 272 + gameState[15] << 8;
		gameState[4] = (gameState[4] + span) % span;
	}

	private void clearLabel() {
		gameState[14] = -1;
		dialogDone = false;
		currentLabel = null;
		if (!soundOff) {
			playClick();
		}
	}

	private void playMusic(int track, boolean loop) {
		if (track == -1) {
			if (this.currentTrack != -1) {
				stopMusic();
				this.currentTrack = -1;
				return;
			}
		} else if (track != this.currentTrack) {
			if (this.currentTrack != -1) {
				stopMusic();
			}
			this.currentTrack = track;
			playSound(0, track, loop ? -1 : 1, false);
		}
	}

	private void updateStorySceneLogic(int track, long input, long anyInput) {
		switch (track) {
			case 0:
				scrollLabel(input, 350);
				if (dialogDone) {
					gameState[25] = 40;
					clearLabel();
					setScreenBits(1);
					resetScreen();
					return;
				}
				break;
			case 1:
			case 3:
				{
					if (!soundOff) {
						int level = gameState[18] / 4 % 3;
						if (gameState[18] != -1 && level != 0) {
							if (level == 1) {
								playMusic(62, true);
							} else {
								playMusic(63, true);
							}
						} else {
							playMusic(61, true);
						}
					}
					if (cameraX < level2) {
						if (gameState[20] != gameState[21]) {
							// Eases a quarter of the gap per tick. The +1 below lets small
							// positive gaps close, since (gap >> 2) is 0 for gaps 1..3.
							gameState[20] += gameState[21] - gameState[20] >> 2;
						}
						if (gameState[20] < gameState[21]) {
							gameState[20]++;
						}
						if (gameState[2] != 0) {
							gameState[2]--;
						}
						if (gameState[5] != 0) {
							gameState[5]--;
						}
						// A failed beat sets this to 80, so the screen change fires 40 ticks after
						// a miss.
						if (gameState[25] != 0 && cols >= 3) {
							gameState[25]--;
							if (gameState[18] >= 12 && gameState[25] == 40 && cameraX > 5000) {
								setScreenBits(5);
								resetScreen();
							}
						}
						if (gameState[6] >= 256 && gameState[6] < 512) {
							gameState[6] += 13;
						}
						if (gameState[7] > 0) {
							if (gameState[7] <= 10) {
								// Over the last 10 ticks the pending score drains into the score.
								// At gameState[7] == 1 the whole remainder moves. gameState[7] > 0
								// rules out division by zero.
								int part = gameState[26] / gameState[7];
								gameState[1] += part;
								gameState[26] -= part;
							}
							gameState[7]--;
						}
						if (gameState[8] > 0) {
							gameState[8]--;
						}
						if (animTicks != -1 && chartData[animTicks] == 3) {
							if (readShort(animTicks + 1) * 50 + ((chartData[animTicks + 3] & 0xff) * 50 >> 1) - cameraX == 0) {
								scrollLabel(input, 500 + (chartData[animTicks + 4] & 0xff));
								if (dialogDone) {
									cameraX++;
									clearLabel();
								}
							}
						} else if (gameState[29] != -1) {
							if (cameraX >= gameState[30]) {
								if (gameState[29] == 2) {
									// Once clamped to an end, the position stays there for the
									// rest of the section.
									if (gameState[36] != 65536 && gameState[36] != -65536) {
										gameState[36] += gameState[37] * 256 >> 8;
										if (gameState[36] > 65536) {
											gameState[36] = 65536;
										} else if (gameState[36] < -65536) {
											gameState[36] = -65536;
										} else {
											int level = gameState[18] == -1 ? 0 : gameState[18] / 4 % 3;
											int steer = (input & 0x10010L) != 0L ? -1 : (input & 0x20040L) != 0L ? 1 : 0;
											if (gameState[18] == -1) {
												// With gameState[18] == -1, steering pushes back
												// toward the centre once the position leaves ±8192
												// or the velocity leaves ±1024.
												if (gameState[36] <= 8192 && gameState[37] <= 1024) {
													if (gameState[36] >= -8192 && gameState[37] >= -1024) {
														steer = 0;
													} else {
														steer = 1;
													}
												} else {
													steer = -1;
												}
											}
											int direction;
											int duration;
											if (steer != 0) {
												// Holding one direction raises the duration, so the
												// push grows by 64 + 32·duration.
												if (steer != gameState[38]) {
													gameState[38] = steer;
													gameState[39] = 0;
												} else {
													gameState[39]++;
												}
												gameState[41] = 0;
												direction = gameState[38];
												duration = gameState[39];
											} else {
												// random drift while no key is held
												if (gameState[41] > Util.random(6) + 4) {
													gameState[41] = 0;
													if (Util.random(8 - (level << 1)) == 0) {
														gameState[40] = gameState[36] > 0 ? 1 : -1;
													} else {
														gameState[40] = Util.random(3) - 1;
													}
												} else {
													gameState[41]++;
												}
												gameState[39] = 0;
												direction = gameState[40];
												duration = gameState[41];
											}
											// For example, level 2 allows 1024 << 2 = 4096.
											int maxVelocity = (gameState[18] >= 12 ? 1130 : 1024) << level;
											gameState[37] += direction * (64 + duration * 32);
											if (gameState[37] > maxVelocity) {
												gameState[37] = maxVelocity;
											} else if (gameState[37] < -maxVelocity) {
												gameState[37] = -maxVelocity;
											}
										}
									}
									gameState[6] = 256;
								} else {
									for (int i = 0; i < counters[1]; i++) {
										// Ages 1..19 grow by one tick in the top byte and stop at
										// 20. Age 0 means the beat has not been judged yet.
										if (gameState[42 + i] >> 24 < 20 && gameState[42 + i] >> 24 != 0) {
											gameState[42 + i] += 16777216;
										}
									}
									if (gameState[34] < counters[1]) {
										int pressedKey = -1;
										int beat = (cameraX - gameState[30]) * counters[1] / (gameState[31] - gameState[30]);
										if (gameState[18] != -1) {
											if ((anyInput & 0x40004L) != 0L) {
												pressedKey = 0;
											} else if ((anyInput & 0x80100L) != 0L) {
												pressedKey = 1;
											} else if ((anyInput & 0x10010L) != 0L) {
												pressedKey = 2;
											} else if ((anyInput & 0x20040L) != 0L) {
												pressedKey = 3;
											}
										}
										if (gameState[18] != -1 && pressedKey == -1) {
											if (beat > gameState[34]) {
												gameState[42 + beat - 1] = 16842496;
												gameState[34] = beat;
												gameState[5] = 5;
												gameState[24] = 16711680;
											}
										} else if (beat >= gameState[34]) {
											int beatLength = (gameState[31] - gameState[30]) / counters[1];
											int offset = cameraX - gameState[30] - beat * beatLength - (beatLength >> 1);
											int feedback = -1;
											// When gameState[18] is -1, no key is read, so each
											// beat is scored once the offset passes -25, unless
											// the expected key at that beat is -1.
											if ((gameState[18] != -1 || offset <= -25) && pressedKey != difficultyMap[gameState[34]]) {
												if (gameState[18] != -1) {
													feedback = 0;
												}
											} else {
												int accuracy;
												if (offset < 0) {
													// The offset lies within half a beat of the centre,
													// giving 0..100. For example, beatLength 400 and
													// offset -100 give 100 - 10000/200 = 50.
													accuracy = 100 + 100 * offset / (beatLength >> 1);
												} else {
													accuracy = 100 - 100 * offset / (beatLength >> 1);
												}
												gameState[35] += accuracy;
												feedback = accuracy;
											}
											if (feedback != -1) {
												// Packed result: the low byte is accuracy (0..100),
												// bits 8..23 are the offset scaled to ±256 per half
												// beat, and the top byte is an age that starts at 1.
												gameState[42 + beat] = feedback | ((offset << 8) / (beatLength >> 1) & 0xffff) << 8 | 0x1000000;
												gameState[34] = beat + 1;
												gameState[5] = 5;
												int shade = feedback * 255 / 100;
												// Colour goes from red to green with accuracy: shade
												// 0 gives 0xFF0000, and shade 255 gives 0xFF0000 -
												// 254·0x10000 + 255·0x100 = 0x01FF00.
												gameState[24] = 16711680 - (shade * shade >> 8) * 65536
														+ (255 - ((255 - shade) * (255 - shade) >> 8)) * 256;
											}
										}
									}
								}
							} else if (gameState[29] == 2 && cameraX >= gameState[30] - 1000 && cameraX <= gameState[30]) {
								// Ramps gameState[6] from 0 to 256 over the 1000 units before the
								// section starts. After the section, line 305 carries it on toward
								// 512.
								gameState[6] = (cameraX - gameState[30] + 1000 << 8) / 1000;
							}
						}
						if (gameState[3] > 0) {
							gameState[3]--;
							return;
						}
						break;
					}
					if (track == 1) {
						gameState[23] = gameState[1];
						handleCommand3(1073741831);
						return;
					}
					handleCommand(gameState[18] < 12 ? 328 : 292);
					break;
				}
			case 4:
				scrollLabel(input, 351);
				if (dialogDone) {
					clearLabel();
					setScreenBits(gameState[16]);
					resetScreen();
					return;
				}
				break;
			case 5:
				scrollLabel(input, 352);
				if (dialogDone) {
					clearLabel();
					gameState[23] = gameState[1];
					handleCommand3(1073741831);
					return;
				}
				break;
			default:
				break;
		}
	}

	private int computeRank() {
		if (gameState[18] == -1) {
			return 0;
		}

		int score;
		int for100;
		if (cameraX > level2 - 5100) {
			score = gameState[22];
			for100 = 16384;
		} else {
			score = gameState[0];
			for100 = (cameraX << 14) / (level2 - 5100);
		}
		// Progress f is 14-bit fixed point. The curve is (15f + f²/16384)/16, so f = 16384 gives
		// 16384 and f = 8192 gives 7936.
		int curve = for100 * 15 + (for100 * for100 >> 14) >> 4;
		for (int i = 0; i < 5; ++i) {
			// Five thresholds per gameState[18] value. At full progress each threshold is table ×
			// 100.
			if (score < (layoutTable[gameState[18] * 5 + i] * curve * 25 >> 12)) {
				return i;
			}
		}

		return 5;
	}

	private static void formatTime(int timeMs) {
		timeMs = (timeMs << 8) / 256;
		// Single-digit minutes, so times wrap every 10 minutes. For example, 83450 shows as
		// "1:23.4".
		fontCharset[0] = (char)((int)('0') + ((timeMs / 60000) % 10));
		fontCharset[1] = ':';
		fontCharset[2] = (char)((int)('0') + ((timeMs / 10000) % 6));
		fontCharset[3] = (char)((int)('0') + ((timeMs / 1000) % 10));
		fontCharset[4] = '.';
		fontCharset[5] = (char)((int)('0') + ((timeMs / 100) % 10));
	}

	private void paintOverlay(Graphics g, int layer) {
		if (layer == 2) {
			g.drawImage(icons[12], 240 - icons[12].getWidth(), 0, 20);
			if (gameState[7] > 20) {
				int x = 120;
				int y = 80;
				// Ticks 60..51 slide the result in from the left. From 29 down, a scored result
				// drifts up and right, and a miss drops off the bottom.
				if (gameState[7] > 50) {
					x = 120 - 240 * (gameState[7] - 50) / 10;
				} else if (gameState[7] < 30) {
					if (gameState[26] != 0) {
						x = 120 - 60 * (gameState[7] - 30) / 10;
						y = 80 + 62 * (gameState[7] - 30) / 10;
					} else {
						y = 80 - 320 * (gameState[7] - 30) / 10;
					}
				}

				g.setClip(0, 18, 240, 320);
				g.setColor(0xFF4400);
				g.fillRect(x - (gameState[27] >> 1) - 10, y - (gameState[12] >> 1) - 5, gameState[27] + 20, gameState[12] + 10);
				g.setClip(0, 0, 240, 320);
				drawStringIfVisible(g, lastResultText, x, y - 4 - (gameState[12] >> 1), 17);
			}
			int val = gameState[1];
			// Six digits with leading zeros; higher digits are dropped.
			for (int i = 0; i < 6; ++i) {
				glyphChars[5 - i] = (char)((int)('0') + (val % 10));
				val /= 10;
			}
			g.drawImage(icons[15], 240 - icons[15].getWidth(), 6, 20);
			drawChars(g, glyphChars, 216, 14 - (gameState[12] >> 1), 24);
			if (gameState[14] != 509 || (gameState[17] & 0x8) == 0) {
				formatTime(cameraX > level2 - 5100 ? gameState[22] : gameState[0]);
				drawChars(g, fontCharset, 123, 18 - (gameState[12] >> 1), 24);
			}
			if (gameState[18] < 12) {
				g.drawImage(icons[13], 6, 6, 20);
				if (gameState[14] != 509 || (gameState[17] & 0x8) == 0) {
					String txt = infoLines[computeRank()];
					drawStringIfVisible(g, txt, 26 - (measureWidth(txt) >> 1), 21 - (gameState[12] >> 1), 20);
				}
			}
		}
		if (layer == 3 && (screenId == 52 || screenId == 53 || screenId == 71)) {
			int x = (pointPositions[38] * 10 >> 8) + targetX - cameraX3;
			int y = (pointPositions[39] * 10 >> 8) + cameraY2 - energy;
			// 6000 world units span 240 pixels, centred on the screen with y pointing up.
			int originX = 120 + x * 240 / 6000;
			int originY = 160 - y * 240 / 6000;
			// trail of points fading from white to yellow
			for (int i = 71; i >= 0; i--) {
				int sx = originX - i * 240 / 864;
				int sy = originY - i * (Util.random(120) - 30) / 864;
				if (i < 36) {
					g.setColor(0xFFFFFF - 1 * ((i << 8) / 36));
				} else {
					// Past the midpoint, red and green fall as well, so the tail ends near
					// 0x830700.
					g.setColor(0xFFFF00 - 0x010200 * ((i - 36 << 7) / 36));
				}
				g.drawLine(sx, sy, sx, sy);
			}
		}
	}
}
