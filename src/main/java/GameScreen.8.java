import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public Image[][][] images;
	public int state;
	public int viewWidth;
	public int viewHeight;
	public final int[] settings;
	public int tick;
	public int selection;
	public int currentTime;
	public int skeletonX;
	public int cameraY;
	public boolean isHighDetail;
	public int cameraX;
	public int skeletonY;
	// Skeleton points as x/y pairs in 8.8 fixed point.
	public int[] pointPositions;
	public int angle;
	public int groundHeight;
	public int[] lastFrameTimes;
	public int[] pointVelocities;
	public int[] prevPositions;
	public byte[] pointBitDepths;
	public byte[] pointLinks;
	public byte[] linkLengths;
	public byte[] boneData;
	public byte[] boneSpriteData;
	public byte[] angleData;
	public byte[] keyframeData;
	public short[] keyframeOffsets;
	public int[][][] animFrames;
	public int imageWidth;
	public int imageHeight;
	public int paletteSize;
	public byte[] palette;
	public byte[] imageData;
	public int[][] frameRects;
	// PNG signature and IHDR chunk, without its CRC.
	public static final byte[] pngHeader;
	// IEND chunk.
	public static final byte[] pngFooter;
	// Optional 13-byte chunk written before the image data.
	public static final byte[] pngExtraChunk;

	/**
	 * Animations 0 and 1 only update the time stamp, 2 is free fall, and 3 and up index
	 * keyframeOffsets. lastFrameTimes[0] is always set to currentTime.
	 */
	private void updateSkeleton(int animation, int phase, boolean mirrored) {
		if (animation < 3) {
			if (animation == 2) {
				// Free fall: gravity, bounce on the sloped ground, then keep linked points within reach.
				int elapsed = this.currentTime - this.lastFrameTimes[0];
				// The slope is tan(angle) times 1024. x in 8.8 times slope, shifted right by 18,
				// gives the rise in whole pixels.
				int slope = (sinFixed(this.angle) << 10) / cosFixed(this.angle);

				for (int point = 0; point < 25; point++) {
					int ground = this.groundHeight / 10 + (this.pointPositions[point << 1] * slope >> 18) + 8;
					// Velocities are in 8.8 units per 50 time units. Gravity adds 5 pixels of that
					// speed every 50 units.
					this.pointVelocities[(point << 1) + 1] -= 1280 * elapsed / 50;
					// When a point is below the ground and falling, it keeps 3/4 of its horizontal
					// speed and reverses its vertical speed at half. It moves halfway back to the
					// ground instead of integrating.
					if (this.pointPositions[(point << 1) + 1] < ground << 8 && this.pointVelocities[(point << 1) + 1] < 0) {
						this.pointVelocities[point << 1] = this.pointVelocities[point << 1] * 3 >> 2;
						this.pointVelocities[(point << 1) + 1] = -this.pointVelocities[(point << 1) + 1] >> 1;
						this.pointPositions[(point << 1) + 1] = (ground << 8) + (this.pointPositions[(point << 1) + 1] - (ground << 8) >> 1);
					} else {
						this.pointPositions[point << 1] += this.pointVelocities[point << 1] * elapsed / 50;
						this.pointPositions[(point << 1) + 1] += this.pointVelocities[(point << 1) + 1] * elapsed / 50;
					}
				}

				// Root points use two length bytes and linked points one, the same layout the
				// keyframe path reads.
				int lengthIndex = 0;

				for (int point = 0; point < 25; point++) {
					byte parent;
					if ((parent = this.pointLinks[point << 1]) != -1) {
						int maxLength = this.linkLengths[lengthIndex] & 255;
						int dx = this.pointPositions[point << 1] - this.pointPositions[parent << 1] >> 8;
						int dy = this.pointPositions[(point << 1) + 1] - this.pointPositions[(parent << 1) + 1] >> 8;
						int distanceSq;
						// Only stretched links are corrected. The point is pulled to maxLength
						// from its parent and both take their average velocity. distance is at
						// least 1 here.
						if ((distanceSq = dx * dx + dy * dy) > maxLength * maxLength) {
							int distance = distanceSq;
							if (distanceSq > 0) {
								int previous;
								do {
									previous = distance;
								} while ((distance = distance + distanceSq / previous >> 1) < previous && distance > 0);
							}

							this.pointPositions[point << 1] = this.pointPositions[parent << 1] + (dx * maxLength << 8) / distance;
							this.pointPositions[(point << 1) + 1] = this.pointPositions[(parent << 1) + 1] + (dy * maxLength << 8) / distance;
							this.pointVelocities[point << 1] = this.pointVelocities[point << 1] + this.pointVelocities[parent << 1] >> 1;
							this.pointVelocities[(point << 1) + 1] = this.pointVelocities[(point << 1) + 1] + this.pointVelocities[(parent << 1) + 1] >> 1;
							this.pointVelocities[parent << 1] = this.pointVelocities[point << 1];
							this.pointVelocities[(parent << 1) + 1] = this.pointVelocities[(point << 1) + 1];
						}

						++lengthIndex;
					} else {
						lengthIndex += 2;
					}
				}
			}
		} else {
			short start = this.keyframeOffsets[animation - 3];
			// Bring the phase into range according to the animation's play mode.
			switch(this.keyframeData[start] & 15) {
			// Mode 0 loops, so the phase wraps into 0..65535.
			case 0:
				while(phase < 0) {
					phase += 65536;
				}

				while(phase >= 65536) {
					phase -= 65536;
				}
				break;
			case 1:
				if(phase < 0) {
					phase = 0;
				} else if(phase >= 65536) {
					phase = 65535;
				}

				if((phase <<= 1) >= 65536) {
					phase = 65536 - phase;
				}
				break;
			// Mode 2 clamps the phase.
			case 2:
				if(phase < 0) {
					phase = 0;
				} else if(phase >= 65536) {
					phase = 65535;
				}
				break;
			default:
				break;
			}

			// The header is 3 bytes plus the counts held in bits 4-5 and 6-7. Keys follow as
			// 16-byte entries: a pose index, a phase, then 12 bytes of 4-bit curve codes.
			int headerSize = 3 + ((this.keyframeData[start] & 48) >> 4) + ((this.keyframeData[start] & 192) >> 6);
			int keyCount = this.keyframeData[start + 1] & 255;
			// A looping animation gets one extra key so its last span blends back to the first
			// key.
			if((this.keyframeData[start] & 15) == 0) {
				++keyCount;
			}

			int keyframe = start + headerSize;
			int key;

			// Finds the last key the phase has reached. Setting key past the end stops the search,
			// so key == keyCount - 1 means no later key exists.
			for(key = 1; key < keyCount - 1; ++key) {
				int candidate = start + headerSize + key * 16;
				if(phase >= ((this.keyframeData[candidate + 2] & 255) << 8) + (this.keyframeData[candidate + 3] & 255)) {
					keyframe = candidate;
				} else {
					key = keyCount << 1;
				}
			}

			int keyPhase = ((this.keyframeData[keyframe + 2] & 255) << 8) + (this.keyframeData[keyframe + 3] & 255);
			int nextKeyframe;
			int blend;
			if((this.keyframeData[start] & 15) == 0 && key == keyCount - 1) {
				nextKeyframe = start + headerSize;
				// blend runs from 0 to 256 across the span.
				blend = (phase - keyPhase << 8) / (65535 - keyPhase);
			} else {
				nextKeyframe = keyframe + 12 + 4;
				blend = (phase - keyPhase << 8) / (((this.keyframeData[nextKeyframe + 2] & 255) << 8) + (this.keyframeData[nextKeyframe + 3] & 255) - keyPhase);
			}

			// Each pose is 36 bytes of angleData: 23 angle bytes, then the bit-packed length
			// scales from offset 23.
			int fromPose = (((this.keyframeData[keyframe] & 255) << 8) + (this.keyframeData[keyframe + 1] & 255)) * 36;
			int toPose = (((this.keyframeData[nextKeyframe] & 255) << 8) + (this.keyframeData[nextKeyframe + 1] & 255)) * 36;
			keyframe += 4;
			int lengthIndex = 0;
			int bitOffset = 0;
			int angleIndex = 0;

			for(int point = 0; point < 25; ++point) {
				byte parent = this.pointLinks[point << 1];
				byte reflected;
				// A point with a reflected index mirrors that point through its parent. It still
				// uses a length byte, which keeps lengthIndex aligned.
				if((reflected = this.pointLinks[(point << 1) + 1]) == -1) {
					int length;
					if(parent != -1) {
						length = this.linkLengths[lengthIndex] & 255;
						this.pointPositions[point << 1] = this.pointPositions[parent << 1];
						this.pointPositions[(point << 1) + 1] = this.pointPositions[(parent << 1) + 1];
						++lengthIndex;
					} else {
						length = (this.linkLengths[lengthIndex] & 255) << 8 | this.linkLengths[lengthIndex + 1] & 255;
						this.pointPositions[point << 1] = 0;
						this.pointPositions[(point << 1) + 1] = 0;
						lengthIndex += 2;
					}

					// Angle bytes are 256 per turn, converted to degrees, so 64 gives 90.
					int fromAngle = (this.angleData[fromPose + angleIndex] & 255) * 360 >> 8;
					int toAngle = (this.angleData[toPose + angleIndex] & 255) * 360 >> 8;
					// Cache how many bits encode this point's length scale.
					if(this.pointBitDepths[point] == 0) {
						int remaining = length;
						this.pointBitDepths[point] = 0;

						for(; remaining > 1; remaining >>= 1) {
							this.pointBitDepths[point]++;
						}
					}

					int bitsLeft = this.pointBitDepths[point];
					int fromScale = 0;
					int toScale = 0;

					// Reads bitsLeft bits, most significant first, carrying bitOffset across
					// points and bytes.
					do {
						int bitsInByte = 8 - (bitOffset & 7);
						if(bitsLeft >= bitsInByte) {
							fromScale |= (this.angleData[fromPose + 23 + (bitOffset >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
							toScale |= (this.angleData[toPose + 23 + (bitOffset >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
							bitOffset += bitsInByte;
							bitsLeft -= bitsInByte;
						} else {
							fromScale |= this.angleData[fromPose + 23 + (bitOffset >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
							toScale |= this.angleData[toPose + 23 + (bitOffset >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
							bitOffset += bitsLeft;
							bitsLeft = 0;
						}
					} while(bitsLeft != 0);

					// The scale is a fraction of 256. With 5 bits, 31 gives 256 and 15 gives 123.
					int fromRatio = (fromScale << 8) / ((1 << this.pointBitDepths[point]) - 1);
					int toRatio = (toScale << 8) / ((1 << this.pointBitDepths[point]) - 1);
					// An even angleIndex takes the high nibble and an odd one the low nibble.
					int curve = this.keyframeData[keyframe + (angleIndex >> 1)] >> ((angleIndex + 1 & 1) << 2) & 15;
					int weight = blend;
					++angleIndex;
					// The low 3 bits select the curve: 1 and 6 ease in, 2 and 7 ease out, 3 holds
					// the from pose, 4 jumps to the to pose, and the rest are linear.
					switch(curve & 7) {
					case 1:
					case 6:
						weight = weight * weight >> 8;
						break;
					case 2:
					case 7:
						weight = 256 - ((256 - weight) * (256 - weight) >> 8);
						break;
					case 3:
						weight = 0;
						break;
					case 4:
						weight = 256;
						break;
					default:
						break;
					}

					// Codes 0 to 4 blend angle and length; codes 5 to 7 blend the end points in x
					// and y.
					if((curve & 7) <= 4) {
						// Interpolate angle and length.
						int delta = toAngle - fromAngle;
						// With bit 8 clear the angle turns the short way, within -180..180. With
						// it set, it turns the long way.
						if((curve & 8) == 0) {
							for(; delta < -180; delta += 360) {
							}

							for(; delta > 180; delta -= 360) {
							}
						} else {
							for(; delta < 0 && delta > -180 || delta < -360; delta += 360) {
							}

							for(; delta > 0 && delta < 180 || delta > 360; delta -= 360) {
							}
						}

						int pointAngle = fromAngle + (delta * weight >> 8);
						int pointLength = length * (fromRatio + ((toRatio - fromRatio) * weight >> 8)) >> 8;
						// Angle 0 points along +y.
						this.pointPositions[point << 1] += sinFixed(pointAngle) * pointLength >> 2;
						this.pointPositions[(point << 1) + 1] += cosFixed(pointAngle) * pointLength >> 2;
					} else {
						// Interpolate the end positions linearly.
						int fromX = sinFixed(fromAngle) * fromRatio * length >> 10;
						int fromY = cosFixed(fromAngle) * fromRatio * length >> 10;
						int toX = sinFixed(toAngle) * toRatio * length >> 10;
						int toY = cosFixed(toAngle) * toRatio * length >> 10;
						this.pointPositions[point << 1] += fromX + (toX - fromX >> 8) * weight;
						this.pointPositions[(point << 1) + 1] += fromY + (toY - fromY >> 8) * weight;
					}
				} else {
					this.pointPositions[point << 1] = (this.pointPositions[parent << 1] << 1) - this.pointPositions[reflected << 1];
					this.pointPositions[(point << 1) + 1] = (this.pointPositions[(parent << 1) + 1] << 1) - this.pointPositions[(reflected << 1) + 1];
					++lengthIndex;
				}
			}

			if(mirrored) {
				for(int point = 0; point < 25; ++point) {
					this.pointPositions[point << 1] = -this.pointPositions[point << 1];
				}
			}

			int elapsed;
			// Velocities come from the last two poses, per 50 time units. This is skipped when no
			// time has passed, to avoid dividing by zero. prevPositions 0-49 hold the current pose
			// and 50-99 the previous one.
			if((elapsed = this.currentTime - this.lastFrameTimes[0]) != 0) {
				this.lastFrameTimes[1] = this.lastFrameTimes[0];
				for(int index = 0; index < 50; ++index) {
					this.prevPositions[50 + index] = this.prevPositions[index];
					this.prevPositions[index] = this.pointPositions[index];
					this.pointVelocities[index] = (this.prevPositions[index] - this.prevPositions[50 + index]) * 50 / elapsed;
				}
			}
		}

		this.lastFrameTimes[0] = this.currentTime;
	}


	private void drawBones(Graphics g) {
		int spriteSet = this.isHighDetail ? 0 : 1;
		int scaleNumerator = this.isHighDetail ? 240 : 0;
		int scaleDenominator = this.isHighDetail ? 600 : 0;
		// Bone records start after a 60-byte sprite table with 4 bytes per sprite: one 16-bit
		// offset for each detail set, 15 sprites per set. Each record holds the sprite, the flags
		// and two point indices, plus two more indices each for flags 1 and 2.
		int cursor = 60;

		for (int boneIndex = 0; boneIndex < 26; ++boneIndex) {
			byte sprite = this.boneData[cursor++];
			byte flags = this.boneData[cursor++];
			int dx = this.pointPositions[this.boneData[cursor + 1] << 1] - this.pointPositions[this.boneData[cursor] << 1] >> 8;
			int dy = this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] - this.pointPositions[(this.boneData[cursor] << 1) + 1] >> 8;
			int lengthSq;
			int root = lengthSq = dx * dx + dy * dy;
			// This is an integer square root by Newton's method, starting from the square and
			// stopping once the estimate stops falling. The same loop is used for every length
			// here.
			if (lengthSq > 0) {
				int previous;
				do {
					previous = root;
				} while ((root = root + lengthSq / previous >> 1) < previous && root > 0);
			}
			int boneLength = root;

			// Bone angle, 5760 units per full turn.
			int dirY = -dy;
			int dirX = dx;
			int boneAngle;
			if (dx != 0 || dirY != 0) {
				// Scale the direction into a range that keeps the fixed-point math precise.
				for (; dirX < 2048 && dirY < 2048 && dirX > -2048 && dirY > -2048; dirX <<= 1, dirY <<= 1) {
				}

				for (; dirX > 4096 || dirY > 4096 || dirX < -4096 || dirY < -4096; dirX >>= 1, dirY >>= 1) {
				}

				int absX = dirX > 0 ? dirX : -dirX;
				int absY;
				// The smaller component over the length stays near or below 0.71, where the series
				// is accurate. base picks the quadrant in quarter turns of 1440.
				int base = (absY = dirY > 0 ? dirY : -dirY) > absX ? 0 : -1440;
				int scaled = (absY > absX ? dirX : dirY) << 10;
				int normSq;
				int norm = normSq = dirX * dirX + dirY * dirY;
				if (normSq > 0) {
					int previous;
					do {
						previous = norm;
					} while ((norm = norm + normSq / previous >> 1) < previous && norm > 0);
				}

				int ratio = scaled / norm;
				if (absY > absX) {
					if (dirY > 0) {
						base += 2880;
					} else {
						ratio = -ratio;
					}
				} else if (dirX > 0) {
					base += 2880;
				} else {
					ratio = -ratio;
				}

				// Arcsine series of the ratio.
				boneAngle = base + (absY > absX ? -1 : 1) * ((ratio
						* (1024 + (ratio * ratio * (171 + (ratio * ratio * (77 + (ratio * ratio * 46 >> 20)) >> 20)) >> 20)) >> 4)
						* 3667 + 131072 >> 18);
			} else {
				boneAngle = 0;
			}

			int turn = boneAngle;
			if (boneAngle < 0) {
				turn += 5760;
			}

			int offsetX = ((this.pointPositions[this.boneData[cursor + 1] << 1] + this.pointPositions[this.boneData[cursor] << 1]) * 5 >> 8) + this.skeletonX - this.cameraX;
			int offsetY = ((this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] + this.pointPositions[(this.boneData[cursor] << 1) + 1]) * 5 >> 8) + this.skeletonY - this.cameraY;
			// Points are in 8.8 pixels, so (a+b)*5>>8 is the midpoint in tenths of a pixel.
			// 240/600 scales by 0.4, rounded, around the centre 120,160, with y pointing up. For
			// example, offsetX 1000 gives (240000+3000)/6000 = 40, so x = 160.
			int screenX = 120 + (offsetX * scaleNumerator + scaleDenominator * 5) / (scaleDenominator * 10);
			int screenY = 160 - (offsetY * scaleNumerator + scaleDenominator * 5) / (scaleDenominator * 10);
			int spriteOffset = (this.boneData[(sprite << 2) + (spriteSet << 1)] & 255) << 8 | this.boneData[(sprite << 2) + (spriteSet << 1) + 1] & 255;
			cursor += 2;

			// Signed length of the segment that bends the bone.
			int bend;
			if ((flags & 1) != 0) {
				int bendX = this.pointPositions[this.boneData[cursor + 1] << 1] - this.pointPositions[this.boneData[cursor] << 1] >> 8;
				int bendY = this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] - this.pointPositions[(this.boneData[cursor] << 1) + 1] >> 8;
				int bendSq;
				int bendLength = bendSq = bendX * bendX + bendY * bendY;
				if (bendSq > 0) {
					int previous;
					do {
						previous = bendLength;
					} while ((bendLength = bendLength + bendSq / previous >> 1) < previous && bendLength > 0);
				}

				bend = bendLength;
				// The sign of the cross product shows which side of the bone the bend segment lies
				// on.
				if (bendX * dy - bendY * dx > 0) {
					bend = -bend;
				}

				cursor += 2;
			} else {
				bend = 0;
			}

			int span;
			if ((flags & 2) != 0) {
				int spanX = this.pointPositions[this.boneData[cursor + 1] << 1] - this.pointPositions[this.boneData[cursor] << 1] >> 8;
				int spanY = this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] - this.pointPositions[(this.boneData[cursor] << 1) + 1] >> 8;
				int spanSq;
				span = spanSq = spanX * spanX + spanY * spanY;
				if (spanSq > 0) {
					int previous;
					do {
						previous = span;
					} while ((span = span + spanSq / previous >> 1) < previous && span > 0);
				}

				cursor += 2;
			} else {
				span = 0;
			}

			// Pick the sprite frame whose shape is closest to the bone's.
			int bestFrame = -1;
			int bestDistance = 999999;
			byte frameCount = this.boneSpriteData[spriteOffset];
			// Entries are 6 bytes after the count byte: rotations, image, a 16-bit length, a
			// signed bend and the span. On a tie the earlier frame is kept.
			for (int frame = 0; frame < frameCount; frame++) {
				int frameLength = (this.boneSpriteData[spriteOffset + frame * 6 + 3] & 255) << 8 | this.boneSpriteData[spriteOffset + frame * 6 + 4] & 255;
				byte frameBend = this.boneSpriteData[spriteOffset + frame * 6 + 5];
				int frameSpan = this.boneSpriteData[spriteOffset + frame * 6 + 6] & 255;
				int distance;
				if ((distance = (boneLength - frameLength) * (boneLength - frameLength) + (span - frameSpan) * (span - frameSpan) + (bend - frameBend) * (bend - frameBend)) < bestDistance) {
					bestFrame = frame;
					bestDistance = distance;
				}
			}

			byte rotations;
			if (bestFrame != -1 && (rotations = this.boneSpriteData[spriteOffset + bestFrame * 6 + 1]) != 0) {
				int rotation;
				// Rounds the turn to the nearest of the rotation steps. With 8 rotations, turn
				// 5700 gives 8, which wraps to 0.
				if ((rotation = (turn * rotations + 2880) / 5760) == rotations) {
					rotation = 0;
				}

				this.drawSpriteFrame(g, screenX, screenY, sprite + spriteSet * 15, bestFrame, this.boneSpriteData[spriteOffset + bestFrame * 6 + 2], this.animFrames, rotation);
			}
		}

	}


	/**
	 * Reads a 16-bit width and height, the palette count minus one, and 3 bytes per palette entry.
	 * Two-colour images use nibble runs. Others have a mode byte: 0 means runs, anything else
	 * packed bits.
	 */
	private void loadFrameData(byte[] data, int offset) {
		this.imageWidth = (data[offset++] & 255) << 8 | data[offset++] & 255;
		this.imageHeight = (data[offset++] & 255) << 8 | data[offset++] & 255;
		int pixelCount = this.imageWidth * this.imageHeight;
		this.paletteSize = (data[offset++] & 255) + 1;
		this.palette = new byte[this.paletteSize * 3];

		for (int j = 0; j < this.paletteSize * 3; ++j) {
			this.palette[j] = data[offset++];
		}

		this.imageData = new byte[this.imageWidth * this.imageHeight];
		if (this.paletteSize == 2) {
			// Each byte holds a run of set pixels and a run of clear pixels.
			int pixel = 0;
			while (pixel < pixelCount) {
				for (int k = (data[offset] & 240) >> 4; k > 0; --k) {
					this.imageData[pixel++] = 1;
				}

				for (int k = data[offset] & 15; k > 0; --k) {
					this.imageData[pixel++] = 0;
				}

				++offset;
			}
		} else {
			int bits = 8;
			// Only a one-entry palette reaches 1 bit, since two entries are handled above.
			if (this.paletteSize <= 2) {
				bits = 1;
			} else if (this.paletteSize <= 4) {
				bits = 2;
			} else if (this.paletteSize <= 16) {
				bits = 4;
			}

			if (data[offset++] == 0) {
				// Run-length encoded.
				int pixel = 0;
				while (pixel < pixelCount) {
					byte value;
					int run;
					if (bits == 8) {
						value = data[offset++];
						run = (data[offset++] & 255) + 1;
					} else {
						// The top bits hold the value and the rest hold run minus 1. At 4 bits,
						// 0x3A gives value 3 eleven times. 8-bit images use a value byte followed
						// by a run byte.
						value = (byte) ((data[offset] & 255) >> 8 - bits);
						run = (data[offset++] & (1 << 8 - bits) - 1) + 1;
					}

					for (int k = 0; k < run; k++) {
						this.imageData[pixel++] = value;
					}
				}
			} else {
				// Packed bits.
				int mask = (1 << bits) - 1;

				for (int pixel = 0; pixel < pixelCount; ++pixel) {
					// Pixels are taken from the low bits of each byte first.
					this.imageData[pixel] = (byte) (data[offset + (pixel * bits >> 3)] >> (pixel * bits & 7) & mask);
				}
			}
		}
	}


	/**
	 * imageWidth and imageHeight stay set, so setFrameSize can still use them.
	 */
	private void releaseFrameData() {
		this.palette = null;
		this.imageData = null;
	}

	/**
	 * Frames sit side by side in the last loaded image, so this must be called after
	 * loadFrameData. An image 96 wide with 4 frames gives frames 24 wide. setCount and slotCount
	 * only size arrays that are not yet allocated.
	 */
	private void setFrameSize(int setCount, int slotCount, int set, int slot, int frameCount) {
		if(this.frameRects == null) {
			this.frameRects = new int[setCount][];
		}

		if(this.frameRects[set] == null) {
			this.frameRects[set] = new int[slotCount << 1];
		}

		this.frameRects[set][slot << 1] = this.imageWidth / frameCount;
		this.frameRects[set][(slot << 1) + 1] = this.imageHeight;
	}


	/**
	 * PNG signature, IHDR, PLTE, the optional extra chunk, IDAT and IEND are sized up front and
	 * filled in order. The image data is stored uncompressed.
	 */
	private static byte[] buildPngBytes(int width, int height, int bpp, byte[] rawRows, byte[] palette, boolean withExtraChunk) {
		// Rows are bit-packed and rounded up to whole bytes. rawRows holds height rows of this
		// size back to back.
		int bytesPerRow = width * bpp + 7 >> 3;
		int rawSize = (bytesPerRow + 1) * height;
		// Each stored block holds whole rows and stays under its 16-bit length limit. For example,
		// width 100 at 4 bpp gives 50 bytes per row, or 51 with the filter byte, so maxBlock =
		// 1254 * 51 = 63954.
		int maxBlock = 64000 / (bytesPerRow + 1) * (bytesPerRow + 1);
		// This is 2 zlib header bytes, plus 5 per block header, plus the raw data, plus 4 Adler-32
		// bytes. For example, 30 rows of 51 bytes give 6 + 5 + 1530 = 1541.
		int deflateSize = 6 + 5 * ((rawSize + maxBlock - 1) / maxBlock) + rawSize;
		byte[] chunk = new byte[8 + 25 + (12 + palette.length) + (withExtraChunk ? 13 : 0) + (12 + deflateSize) + 12];
		System.arraycopy(pngHeader, 0, chunk, 0, 29);
		// Only the low 16 bits of width and height are written; the higher bytes come from the
		// template. Offset 24 is the bit depth.
		chunk[16 + 2] = (byte) (width >> 8);
		chunk[16 + 3] = (byte) width;
		chunk[16 + 6] = (byte) (height >> 8);
		chunk[16 + 7] = (byte) height;
		chunk[16 + 8] = (byte) bpp;
		// crc32 takes an end offset and a length. Here the 17 bytes are the IHDR type and data,
		// which end at offset 29.
		int pos = writeIntBE(chunk, 29, crc32(chunk, 29, 17));
		pos = writeIntBE(chunk, pos, palette.length);
		// The chunk type "PLTE" as a big-endian int.
		pos = writeIntBE(chunk, pos, 1347179589);
		System.arraycopy(palette, 0, chunk, pos, palette.length);
		pos += palette.length;
		pos = writeIntBE(chunk, pos, crc32(chunk, pos, palette.length + 4));
		if (withExtraChunk) {
			System.arraycopy(pngExtraChunk, 0, chunk, pos, 13);
			pos += 13;
		}

		pos = writeIntBE(chunk, pos, deflateSize);
		// The chunk type "IDAT" as a big-endian int.
		pos = writeIntBE(chunk, pos, 1229209940);

		// zlib header.
		chunk[pos++] = 120;
		chunk[pos++] = -38;

		// Stored blocks, each row prefixed with filter type 0.
		for (int blockStart = 0; blockStart < rawSize; blockStart += maxBlock) {
			int blockSize;
			if ((blockSize = rawSize - blockStart) > maxBlock) {
				blockSize = maxBlock;
			}

			// The first byte is the final-block flag. It is followed by LEN in little-endian order
			// and by NLEN, its ones' complement.
			chunk[pos++] = ((byte) (blockSize + blockStart == rawSize ? 1 : 0));
			chunk[pos++] = ((byte) blockSize);
			chunk[pos++] = ((byte) (blockSize >> 8));
			chunk[pos++] = ((byte) (~blockSize));
			chunk[pos++] = ((byte) (~blockSize >> 8));

			for (int row = blockStart / (bytesPerRow + 1); row < (blockStart + blockSize) / (bytesPerRow + 1); ++row) {
				chunk[pos++] = 0;
				System.arraycopy(rawRows, row * bytesPerRow, chunk, pos, bytesPerRow);
				pos += bytesPerRow;
			}
		}

		// Adler-32 checksum for the zlib trailer, skipping the block headers.
		int dataEnd = pos;
		int dataSpan = rawSize + 5 * ((rawSize - 1) / maxBlock);
		int adlerA = 1;
		int adlerB = 0;
		int untilHeader = maxBlock;

		// Sums only the filter bytes and row bytes. dataSpan starts after the first block header,
		// and after each maxBlock data bytes the 5-byte header of the next block is skipped.
		for (int index = pos - dataSpan; index < pos; ++index) {
			adlerA = (adlerA + (chunk[index] & 255)) % 65521;
			adlerB = (adlerB + adlerA) % 65521;
			if (--untilHeader == 0) {
				index += 5;
				untilHeader = maxBlock;
			}
		}

		pos = writeIntBE(chunk, dataEnd, (adlerB << 16) + adlerA);
		// CRC of the IDAT chunk, then IEND.
		pos = writeIntBE(chunk, pos, crc32(chunk, pos, 15 + rawSize + 5 * ((rawSize - 1) / maxBlock)));
		System.arraycopy(pngFooter, 0, chunk, pos, 12);
		return chunk;
	}


	// Writes a big-endian int and returns the offset after it.
	private static int writeIntBE(byte[] buf, int offset, int val) {
		buf[offset++] = (byte) (val >> 24);
		buf[offset++] = (byte) (val >> 16);
		buf[offset++] = (byte) (val >> 8);
		buf[offset++] = (byte) val;
		return offset;
	}
}
