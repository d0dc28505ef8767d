import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] frameImages;
    public int baseSpeed;
    public boolean running;
    public boolean dirty;
    public int cycleIndex;
    public int currentTrack;
    public int cursor;
    public char separator;
    public int trackLength;
    // 11 ints per lane: [0..2] redirect position, time and target lane, [3..10] saved trace state
    public int[] frameTimes;
    public int activeBranchEvent;
    public boolean levelStarted;
    public boolean bonusStarted;
    public byte[] branchLanes;
    public byte[] branchDataLength;
    public byte[] branchData;
    public boolean surfaceBlocked;
    // [entries start, windows start, events start, events end] of the current lane
    public int[] pathBounds;
    public byte[] alphaBuf;
    public byte[] paletteBuf;
    public byte[][] layerData;
    public int animStep;
    public int currentEvent;
    public int currentEntry;
    public int kind;
    public int entryStride;
    public int segmentStart;
    public int segmentLength;
    public int segmentEnd;
    public int startCameraX;
    public int startCameraY;
    public int endCameraX;
    public int endCameraY;
    public int trackPosition;
    public int targetX;
    public int targetY;
    public boolean isHighDetail;
    public byte[] trackData;
    public byte[] layerFlags;
    public int loadProgress;

    /**
     * Traces {@code lane} from position {@code from} up to {@code limit + span}, following
     * branch and jump events, and leaves the camera position in {@link #targetX} and
     * {@link #targetY}. Returns the accumulated time at the target position.
     * When {@code commit} is set, the reached state is stored in {@link #frameTimes}.
     */
    private int traceTrack(int start, int lane, int from, int limit, int span, int dist,
                           boolean record, boolean commit)
    {
        // follow lane redirects stored by earlier traces
        while (true) {
            // A stored redirect applies only when its position lies between from and limit. If it
            // points to this lane, the trace restarts there with the stored time. Otherwise the
            // lane is switched and the check runs again.
            if (limit >= frameTimes[lane * 11 + 0] && from <= frameTimes[lane * 11 + 0]) {
                if (frameTimes[lane * 11 + 2] == lane) {
                    from = frameTimes[lane * 11 + 0];
                    dist = frameTimes[lane * 11 + 1];
                } else {
                    lane = frameTimes[lane * 11 + 2];
                    continue;
                }
            }
            break;
        }

        for (int k = 0; k < 4; k++) {
            // The header holds 4 shorts per lane from byte 4, and + binds tighter than <<. For
            // lane 1 and k 2 the offset is 4 + (6 << 1) = 16.
            pathBounds[k] = readShort(4 + (lane * 4 + k << 1));
        }

        int entryP;
        int winP;
        int evtP;
        int prevEntry;
        int prevEnd;
        int prevCamX;
        int prevCamY;

        // The stored state is reused only when it was saved at or before from. A trace that starts
        // earlier rebuilds from the lane bounds.
        if (from >= frameTimes[lane * 11 + 3]) {
            // resume from the stored lane state
            entryP    = frameTimes[lane * 11 + 4];
            winP      = frameTimes[lane * 11 + 5];
            evtP      = frameTimes[lane * 11 + 6];
            prevEntry = frameTimes[lane * 11 + 7];
            prevEnd   = frameTimes[lane * 11 + 8];
            prevCamX  = frameTimes[lane * 11 + 9];
            prevCamY  = frameTimes[lane * 11 + 10];
        } else {
            // fresh lane entry
            entryP    = pathBounds[0];
            winP      = pathBounds[1];
            evtP      = pathBounds[2];
            // -1 marks that no earlier entry exists. Camera interpolation below then falls back to
            // the next entry alone.
            prevEntry = -1;
            prevEnd   = 0;
            prevCamX  = 0;
            prevCamY  = 0;
        }

        // skip entries that end before the start position
        boolean scanning = true;
        while (entryP < pathBounds[1] && scanning) {
            loadEntity(entryP, prevEnd, prevCamX, prevCamY);
            if (segmentEnd >= from) {
                scanning = false;
            }
            if (scanning) {
                prevEntry = entryP;
                prevEnd   = segmentEnd;
                prevCamX  = endCameraX;
                prevCamY  = endCameraY;
                entryP   += entryStride;
            }
            // Checkpoints the scan state while it is still more than 4500 behind limit. A later
            // trace whose from is at least the stored from can resume here instead of rescanning
            // from the lane start.
            if (prevEnd < limit - 4500) {
                frameTimes[lane * 11 + 3]  = from;
                frameTimes[lane * 11 + 4]  = entryP;
                frameTimes[lane * 11 + 5]  = winP;
                frameTimes[lane * 11 + 6]  = evtP;
                frameTimes[lane * 11 + 7]  = prevEntry;
                frameTimes[lane * 11 + 8]  = prevEnd;
                frameTimes[lane * 11 + 9]  = prevCamX;
                frameTimes[lane * 11 + 10] = prevCamY;
            }
        }
        // A window record is 5 bytes: type, start short and length short, in units of 50. Windows
        // that end before from are skipped.
        while (winP < pathBounds[2] && (readShort(winP + 1) + readShort(winP + 3)) * 50 < from) {
            winP += 5;
        }
        // Event records have a start short at +1 and a length byte at +3. For start 20 and length
        // 3 the end is (20 + 3) * 50 = 1150.
        while (evtP < pathBounds[3] && (readShort(evtP + 1) + (trackData[evtP + 3] & 0xff)) * 50 < from) {
            evtP += getEntryLength(evtP);
        }

        // state at the start of this trace, written back on commit
        int startFrom      = from;
        int startEntryP    = entryP;
        int startWinP      = winP;
        int startEvtP      = evtP;
        int startPrevEntry = prevEntry;
        int startPrevEnd   = prevEnd;
        int startPrevCamX  = prevCamX;
        int startPrevCamY  = prevCamY;

        do {
            boolean advanceEntry  = false;
            boolean advanceWindow = false;
            boolean advanceEvent  = false;
            if (entryP >= pathBounds[1]) {
                // An exhausted list reports trackLength << 1, which lies past every real position.
                // It therefore never wins the nearest-boundary choice below.
                segmentEnd = trackLength << 1;
            } else {
                loadEntity(entryP, prevEnd, prevCamX, prevCamY);
            }

            int winStart = winP < pathBounds[2] ? readShort(winP + 1) * 50 : trackLength << 1;
            int evtStart = evtP < pathBounds[3] ? readShort(evtP + 1) * 50 : trackLength << 1;
            int evtEnd   = evtP < pathBounds[3] ? evtStart + (trackData[evtP + 3] & 0xff) * 50 : trackLength << 1;

            if (evtP < pathBounds[3] && evtStart <= limit + span && evtEnd >= limit + span) {
                currentEvent = evtP;
                boolean enterBranch = trackData[evtP] == 4 && activeBranchEvent != evtP;
                // A new branch is not entered while the active one still covers trackPosition and
                // spans more than one lane.
                if (enterBranch && activeBranchEvent != -1
                        && trackPosition <= (readShort(activeBranchEvent + 1) + (trackData[activeBranchEvent + 3] & 0xff)) * 50) {
                    // the active branch still covers this position
                    byte[] lanes = extractBytes(trackData, activeBranchEvent + 4 + 1, trackData[activeBranchEvent + 4] & 0xff);
                    int count = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((lanes[0] & 1 << bit) != 0) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        enterBranch = false;
                    }
                }
                if (enterBranch) {
                    byte[] lanes = extractBytes(trackData, evtP + 4 + 1, trackData[evtP + 4] & 0xff);
                    activeBranchEvent = evtP;
                    bonusStarted = false;
                    levelStarted = false;
                    int count = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((lanes[0] & 1 << bit) != 0) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        for (int k = 0; k < branchLanes.length; k++) {
                            branchLanes[k] = -1;
                        }
                        int slot = 0;
                        for (int other = 0; other < 8; other++) {
                            if ((lanes[0] & 1 << other) != 0) {
                                branchLanes[slot] = (byte) other;
                                if (other != lane) {
                                    boolean found = false;
                                    // Each lane in the mask must hold an event starting at
                                    // evtStart, because this scan has no other exit.
                                    int entry = readShort(4 + (other * 4 + 2 << 1));
                                    do {
                                        int entryStart = readShort(entry + 1) * 50;
                                        int length = getEntryLength(entry);
                                        if (entryStart == evtStart) {
                                            found = true;
                                            byte[] data = extractBytes(trackData, entry + 4 + 1, trackData[entry + 4] & 0xff);
                                            branchDataLength[slot] = (byte) data.length;
                                            for (int k = 0; k < branchDataLength[slot]; k++) {
                                                branchData[k] = data[k];
                                            }
                                            if (trackData[entry] == 0) {
                                                startLevel();
                                            } else {
                                                startBonus();
                                            }
                                        }
                                        entry += length;
                                    } while (!found);
                                } else {
                                    branchDataLength[slot] = 0;
                                }
                                slot++;
                            }
                        }
                    }
                }
            }

            // pick the nearest of entry end, window start and event end
            if (winStart <= segmentEnd && winStart <= evtEnd) {
                advanceWindow = true;
            } else if (evtEnd < segmentEnd && evtEnd < winStart) {
                advanceEvent = true;
            } else if (segmentEnd < evtEnd && segmentEnd < winStart || entryP < pathBounds[1] && kind == 1
                    || evtP >= pathBounds[3]) {
                advanceEntry = true;
            } else {
                advanceEvent = true;
            }

            if (advanceEvent) {
                dist += evtEnd - from;
                from = evtEnd;
                if (trackData[evtP] == 4) {
                    int remaining;
                    if ((remaining = limit + span - evtEnd) >= 0) {
                        byte[] lanes = extractBytes(trackData, evtP + 4 + 1, trackData[evtP + 4] & 0xff);
                        // The low nibble of the second data byte is the next lane plus one, and 0
                        // keeps the current lane.
                        int nextLane = (lanes[1] & 0xf) != 0 ? (lanes[1] & 0xf) - 1 : lane;
                        surfaceBlocked = false;
                        // The next lane is traced from just past the branch end without
                        // committing, so elapsed can be measured first.
                        int result = traceTrack(start, nextLane, from + 1, limit, span, dist + 1, record, false);
                        int elapsed = result - dist;
                        // The state is committed only when the next lane runs at least 1125 beyond
                        // the branch. Shorter runs are blended instead.
                        if (commit && elapsed >= 1125) {
                            traceTrack(start, nextLane, from + 1, limit, span, dist + 1, false, true);
                        }
                        if ((evtEnd >= limit || span != 0) && elapsed < 1125) {
                            // blend the camera with the other lanes of the branch
                            int laneCount = 1;
                            int sumX = targetX;
                            int sumY = targetY;
                            int ownX = targetX;
                            int ownY = targetY;
                            int savedEntry = this.currentEntry;
                            // A blocking window hit in the next lane suppresses blending.
                            // surfaceBlocked is cleared just before that trace so the flag
                            // reflects only that trace.
                            if (!surfaceBlocked) {
                                for (int other = 0; other < 8; other++) {
                                    if ((lanes[0] & 1 << other) != 0 && other != nextLane) {
                                        if (evtEnd > limit) {
                                            // Other lanes are traced without recording or
                                            // committing, so trackPosition and frameTimes are not
                                            // moved by them. When the branch ends at or before
                                            // limit, they are traced the same elapsed distance
                                            // past its end.
                                            traceTrack(other, other, from + 1, limit, span, dist + 1, false, false);
                                        } else {
                                            traceTrack(other, other, from + 1, from, result - dist, dist + 1, false, false);
                                        }
                                        laneCount++;
                                        sumX += targetX;
                                        sumY += targetY;
                                        if (other == nextLane) {
                                            ownX = targetX;
                                            ownY = targetY;
                                            savedEntry = this.currentEntry;
                                        }
                                    }
                                }
                            }
                            this.currentEntry = savedEntry;
                            if (laneCount > 1 && remaining > 0) {
                                int avgX = sumX / laneCount;
                                int avgY = sumY / laneCount;
                                // Between 750 and 1125 the camera moves linearly from the lane
                                // average to this lane. At elapsed 900 the weights are 150/375 for
                                // this lane and 225/375 for the average. Values are divided by 16
                                // before multiplying and scaled back after, so the low 4 bits are
                                // dropped.
                                if (elapsed > 750) {
                                    targetX = ((ownX >> 4) * (elapsed - 750) + (avgX >> 4) * (1125 - elapsed)) / 375 << 4;
                                    targetY = ((ownY >> 4) * (elapsed - 750) + (avgY >> 4) * (1125 - elapsed)) / 375 << 4;
                                } else {
                                    targetX = avgX;
                                    targetY = avgY;
                                }
                                // The recursive traces overwrote the shared segment fields, so
                                // this lane's current entry is reloaded.
                                loadEntity(entryP, prevEnd, prevCamX, prevCamY);
                            } else {
                                targetX = ownX;
                                targetY = ownY;
                            }
                        }
                        return result;
                    }
                } else if (trackData[evtP] == 5 && evtStart <= limit && evtEnd > limit) {
                    // jump to another track position
                    int jumpTarget = readShort(evtP + 4) * 50;
                    if (record) {
                        trackPosition = jumpTarget;
                        activeBranchEvent = -1;
                    }
                    // Restarts from lane 0 at position 0 with the jump target as the new limit,
                    // and the span is discarded.
                    return traceTrack(0, 0, 0, jumpTarget, 0, 0, false, commit);
                }
                evtP += getEntryLength(evtP);
            }

            if (entryP < pathBounds[1] && advanceEntry) {
                if (kind == 1) {
                    if (segmentEnd > limit) {
                        // Kind 1 segments add nothing to dist. When one passes the limit, the
                        // target is pushed back by its length.
                        limit += segmentLength;
                        if (record) {
                            trackPosition += segmentLength;
                        }
                    }
                    from = segmentEnd;
                } else {
                    boolean reached = true;
                    int prevDist = dist;
                    int prevFrom = from;
                    dist += segmentEnd - from;
                    from = segmentEnd;
                    int target = limit + span;
                    // The target must lie inside the segment. Kinds below 3 exclude its start,
                    // kind 2 includes its end, and kinds 3 and up include both ends.
                    if (segmentStart > target) {
                        reached = false;
                    } else if (segmentStart == target && kind < 3) {
                        reached = false;
                    } else if (segmentEnd < target) {
                        reached = false;
                    } else if (segmentEnd == target && kind < 3 && kind != 2) {
                        reached = false;
                    }
                    if (reached) {
                        int offset = target - segmentStart;
                        if (kind >= 3) {
                            // This is linear between the segment's cameras. With start x 0, end x
                            // 1000, length 400 and offset 100, x is 250.
                            targetX = startCameraX + (endCameraX - startCameraX) * offset / segmentLength;
                            targetY = startCameraY + (endCameraY - startCameraY) * offset / segmentLength;
                        } else if (kind == 2) {
                            targetX = prevCamX;
                            targetY = prevCamY;
                        } else {
                            int nextX = endCameraX;
                            int nextY = endCameraY;
                            boolean hasPrev = false;
                            boolean hasNext = false;
                            if (prevEntry != -1) {
                                hasPrev = true;
                            }
                            if (entryP + entryStride < pathBounds[1]) {
                                int pos = entryP + entryStride;
                                // The next entry's camera is read from its raw bytes. It is
                                // present only when flag bit 2 is clear, and flags 0x20 and bit 1
                                // shift its position. The shorts are scaled by 10.
                                byte flags = trackData[pos + 1];
                                if ((flags & 2) == 0) {
                                    pos += 2;
                                    if ((flags & 0x20) != 0) {
                                        pos++;
                                    }
                                    if ((flags & 1) == 0) {
                                        pos += 2;
                                    }
                                    nextX = readShort(pos) * 10;
                                    nextY = readShort(pos + 2) * 10;
                                }
                                hasNext = true;
                            }
                            if (hasPrev && hasNext) {
                                targetX = prevCamX + (nextX - prevCamX) * offset / segmentLength;
                                targetY = prevCamY + (nextY - prevCamY) * offset / segmentLength;
                            } else if (hasNext) {
                                targetX = nextX;
                                targetY = nextY;
                            } else if (hasPrev) {
                                targetX = prevCamX;
                                targetY = prevCamY;
                            }
                        }
                        this.currentEntry = entryP;
                        if (commit) {
                            // A commit redirects every lane (count from trackData[2]) to this lane
                            // at limit. The stored time is the distance up to limit, not up to
                            // segmentEnd.
                            for (int k = 0; k < trackData[2]; k++) {
                                frameTimes[k * 11 + 0] = limit;
                                frameTimes[k * 11 + 1] = prevDist + limit - prevFrom;
                                frameTimes[k * 11 + 2] = lane;
                            }
                            frameTimes[lane * 11 + 3]  = startFrom;
                            frameTimes[lane * 11 + 4]  = startEntryP;
                            frameTimes[lane * 11 + 5]  = startWinP;
                            frameTimes[lane * 11 + 6]  = startEvtP;
                            frameTimes[lane * 11 + 7]  = startPrevEntry;
                            frameTimes[lane * 11 + 8]  = startPrevEnd;
                            frameTimes[lane * 11 + 9]  = startPrevCamX;
                            frameTimes[lane * 11 + 10] = startPrevCamY;
                        } else if (frameTimes[lane * 11 + 0] > limit) {
                            frameTimes[lane * 11 + 0] = limit;
                            frameTimes[lane * 11 + 1] = prevDist + limit - prevFrom;
                            frameTimes[lane * 11 + 2] = lane;
                        }
                        // Here from equals segmentEnd, so any overshoot past the target is
                        // subtracted. With dist 3000, segmentEnd 1200 and target 1100, the result
                        // is 2900.
                        return dist + limit + span - from;
                    }
                    // An unreached kind 3 or higher segment leaves the camera at its end, so a
                    // target past the last entry holds there.
                    if (kind >= 3) {
                        targetX = endCameraX;
                        targetY = endCameraY;
                        this.currentEntry = entryP;
                        if (commit) {
                            frameTimes[lane * 11 + 3]  = startFrom;
                            frameTimes[lane * 11 + 4]  = startEntryP;
                            frameTimes[lane * 11 + 5]  = startWinP;
                            frameTimes[lane * 11 + 6]  = startEvtP;
                            frameTimes[lane * 11 + 7]  = startPrevEntry;
                            frameTimes[lane * 11 + 8]  = startPrevEnd;
                            frameTimes[lane * 11 + 9]  = startPrevCamX;
                            frameTimes[lane * 11 + 10] = startPrevCamY;
                        }
                    }
                }
                prevEntry = entryP;
                prevEnd   = segmentEnd;
                prevCamX  = endCameraX;
                prevCamY  = endCameraY;
                entryP   += entryStride;
            }

            if (winP < pathBounds[2] && advanceWindow) {
                if (winStart <= limit + span) {
                    // Bit 2 marks a blocking window. If it starts at or after limit, the result is
                    // the trace to just before it, on lane 0 without recording.
                    if ((trackData[winP] & 2) != 0) {
                        if (winStart + readShort(winP + 3) * 50 >= from) {
                            surfaceBlocked = true;
                        }
                        if (winStart >= limit) {
                            return traceTrack(0, 0, 0, winStart - 2, 0, 0, false, false);
                        }
                    }
                    // The last window passed before the target decides the detail flag.
                    isHighDetail = (trackData[winP] & 1) == 1;
                }
                winP += 5;
            }
        } while (entryP < pathBounds[1] || evtP < pathBounds[3]);
        return dist + limit + span - from;
    }

    private void startTrack(int limit, int span, boolean record)
    {
        // -1 marks that no entry has been reached yet. The detail flag starts set and only a
        // window can clear it.
        currentEntry = -1;
        isHighDetail = true;
        // Recording and committing are tied together here.
        traceTrack(0, 0, 0, limit, span, 0, record, record);
    }

    private void loadLevel2(int level) {

        animStep = 0;
        loadProgress = 10;

        // Resource 91 holds 5 layer ids per level, and -1 means the layer is absent.
        int[] layerIds = GameMidlet.loadInts(91);
        for (int i = 0; i < 5; i++) {
            layerData[i] = null;
        }
        for (int i = 0; i < 5; i++) {
            if (layerIds[level * 5 + i] != -1)
                layerData[i] = GameMidlet.loadBytes(layerIds[level * 5 + i]);
        }
        paletteBuf = GameMidlet.loadBytes(109);
        loadProgress = 15;

        int[] imageIds = GameMidlet.loadInts(106);
        int[] offsetIds = GameMidlet.loadInts(107);
        for (int i = 0; i < 10; i++) {
            if (imageIds[i] != -1) {
                byte[] imageData = GameMidlet.loadBytes(imageIds[i]);
                byte[] offsets = GameMidlet.loadBytes(offsetIds[i]);
                // The offsets hold one big-endian 2-byte start per frame, so frame count is length
                // / 2.
                boolean[] needed = new boolean[offsets.length >> 1];
                int trackEntry = ((paletteBuf[trackData[3] << 1] & 0xFF) << 8) | (paletteBuf[(trackData[3] << 1) + 1] & 0xFF);
                byte trackLayer = paletteBuf[trackEntry];
                // Images i and i + 5 share a layer.
                int layer = i % 5;
                if (layer == trackLayer) {
                    int[] frameOffsets = GameMidlet.loadInts(offsetIds[paletteBuf[trackEntry + 1]]);
                    for (int k = 0; k < frameOffsets.length >> 1; k++) {
                        int listOffset = ((paletteBuf[trackEntry + 2 + (k << 1)] & 0xFF) << 8) | (paletteBuf[trackEntry + 3 + (k << 1)] & 0xFF);
                        // A list offset of 0 means no list. Each list has its count at +2 and
                        // 3-byte records from +3, whose first byte is a frame index.
                        if (listOffset != 0) {
                            for (int n = 0; n < paletteBuf[listOffset + 2]; n++) {
                                needed[paletteBuf[listOffset + n * 3 + 3]] = true;
                            }
                        }
                    }
                }
                if (layerData[layer] != null && layerFlags[layer + 1] == 1) {
                    int table = ((alphaBuf[layer << 1] & 0xFF) << 8) | (alphaBuf[(layer << 1) + 1] & 0xFF);
                    table++;
                    int length = layerData[layer].length;

                    for (int pos = 0; pos < length; ) {
                        int frame = layerData[layer][pos] & 0x7F;
                        int frameEntry = ((alphaBuf[table + (frame << 1)] & 0xFF) << 8) | (alphaBuf[table + (frame << 1) + 1] & 0xFF);
                        int entryFlags = alphaBuf[frameEntry];

                        needed[frame] = true;
                        // Flag 0x4 makes the next two frames needed as well.
                        if ((entryFlags & 0x4) != 0) {
                            needed[frame + 1] = true;
                            needed[frame + 2] = true;
                        }
                        // A record is 5 bytes, plus 2 when entry flag bit 1 is set, or 4 when the
                        // record's high bit is also set.
                        pos += 5 + (entryFlags & 1) * (2 + ((layerData[layer][pos] & 0x80) >> 6));
                    }
                }
                for (int k = 0; k < offsets.length >> 1; k++) {
                    int dataStart = ((offsets[k << 1] & 0xFF) << 8) + (offsets[(k << 1) + 1] & 0xFF);
                    int dataLength;
                    if (k + 1 < offsets.length >> 1) {
                        dataLength = (((offsets[(k + 1) << 1] & 0xFF) << 8) + (offsets[((k + 1) << 1) + 1] & 0xFF)) - dataStart;
                    } else {
                        // The last frame runs to the end of the image data.
                        dataLength = imageData.length - dataStart;
                    }
                    if (dataLength > 0) {
                        // Only missing frames are loaded, and loaded frames no longer needed are
                        // released. Frames shared with the previous level stay loaded.
                        if (needed[k] && getImageSize(i + 2, k, 0) == 0) {
                            loadFrameData(imageData, dataStart + 2);
                            loadBackgroundImage(12, offsets.length >> 1, i + 2, k);
                            releaseFrameData();
                            // This spans 15 to 75. For layer 2 with frame 5 of 10, it gives 15 +
                            // (120 + 30) / 5 = 45.
                            loadProgress = 15 + (((i % 5) * 60) + (k * 60) / (offsets.length >> 1)) / 5;
                        } else if (!needed[k] && getImageSize(i + 2, k, 0) != 0) {
                            releaseImage(i + 2, k);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            int pos = ((alphaBuf[(i << 1)] & 0xFF) << 8) | (alphaBuf[(i << 1) + 1] & 0xFF);
            int count = alphaBuf[pos] & 0xFF;
            pos++;
            for (int n = 0; n < count; n++, pos += 2) {
                int frameEntry = ((alphaBuf[pos] & 0xFF) << 8) | (alphaBuf[pos + 1] & 0xFF);
                int entryFlags = alphaBuf[frameEntry];

                if ((entryFlags & 0x02) != 0) {
                    releaseFrameData();
                }
            }
        }
        loadProgress = 95;
    }
}
