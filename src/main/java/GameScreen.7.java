import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public Image[][][] frameImages;
    public int angleScale, angleOffset;
    public byte[] pixelBuf, alphaBuf, paletteBuf;
    public short[] scales;
    public byte[][] layerData;
    public int animStep, cols;
    public int kind;
    public int flags2;
    public int hitCount, ammo, dropCount;
    public boolean initialized;
    public int cameraX2;
    public boolean isHighDetail;
    public int cameraX3;
    public int cameraY2;
    public byte[] chartData, layerFlags;

    /**
     * Draws sky and ground and then five layers back to front, all clipped to the given rectangle.
     * Layer 3 is the skeleton; an overlay is painted before each layer.
     */
    private void drawScene(Graphics graphics, int left, int top, int right, int bottom) {
        graphics.setClip(left, top, right-left, bottom-top);
        byte dataPtr;
        byte stage = chartData[3];
        // paletteBuf starts with one 16-bit big-endian pointer per stage.
        int stageOffset = (paletteBuf[stage<<1]&0xff)<<8 | paletteBuf[(stage<<1)+1]&0xff; // pointer to stage data
        byte actorType = paletteBuf[stageOffset]; // Layer on which the stage's actors are drawn
        // Horizon row: with scales[1] at 256 the divisor is 6400, so cameraY2 of 2500 gives 160 -
        // 100 = 60.
        int horizon = 160-(scales[1]==0?0:((this.cameraY2 <<8) / (this.scales[1] * 6400 >> 8)));
        if (horizon - this.animStep > 0) {
            // Each stage has 6 colour bytes: sky RGB, then ground RGB.
            graphics.setColor((pixelBuf[stage*6]&0xff)<<16 | (pixelBuf[stage*6+1]&0xff)<<8 | pixelBuf[stage*6+2]&0xff);
            graphics.fillRect(0, 0, 240, horizon - this.animStep);
        }
        if (horizon < 320) {
            graphics.setColor((pixelBuf[stage*6+3]&0xff)<<16 | (pixelBuf[stage*6+4]&0xff)<<8 | pixelBuf[stage*6+5]&0xff);
            graphics.fillRect(0, horizon, 240, 320-horizon);
        }
        for (int layerIndex = 0; layerIndex < 5; layerIndex++) {
            paintOverlay(graphics, layerIndex);
            switch (layerIndex) {
                case 3:
                    // A cols of -1 turns off skeleton drawing.
                    if (this.cols == -1) {
                        break;
                    }
                    if (this.initialized && this.kind != 0 && this.kind != 1) {
                        // Progress through the range hitCount..ammo, scaled so 0x10000 is one full
                        // pass, then repeated dropCount times. Half way with dropCount 3 gives
                        // 98304, which the mask turns into 32768.
                        int progress = (this.cameraX2 - this.hitCount << 8) * this.dropCount / (this.ammo - this.hitCount) << 8;
                        // With a single pass the value is left unmasked, so reaching the end gives
                        // 0x10000 instead of wrapping to 0.
                        if (this.dropCount != 1) {
                            progress &= 0xffff;
                        }
                        updateSkeleton(this.kind, progress, (this.flags2 & 4) != 0);
                        drawBones(graphics);
                    }
                    break;
                default:
                    // layerFlags is offset by one from the layer index; only a value of 1 enables
                    // the layer.
                    if ((this.layerData[layerIndex] != null || layerIndex == actorType) && this.layerFlags[layerIndex+1] == 1) {
                        int imageGroup = layerIndex + 2;
                        int layerScale = 6400;
                        if (layerIndex != 0 && !this.isHighDetail) { // Low detail mode
                            imageGroup += 5;
                            layerScale = 0 / 0;
                        }
                        // Scales are 8.8 fixed point. With a scale of 256, scaleX is 6400, so one
                        // screen pixel spans 25 world units and the box below reaches 6000 units
                        // (240 pixels) either side of the camera.
                        int scaleX = layerScale * this.scales[(layerIndex+1)<<1 | 0]>>8;
                        int scaleY = layerScale * this.scales[(layerIndex+1)<<1 | 1]>>8;
                        int viewX = (this.cameraX3 <<8) / scaleX;
                        int viewY = (this.cameraY2 <<8) / scaleY;

                        int boxLeft = this.cameraX3 - (240*scaleX>>8);
                        int boxTop = this.cameraY2 - (320*scaleY>>8);
                        int boxRight = this.cameraX3 + (240*scaleX>>8);
                        int boxBottom = this.cameraY2 + (320*scaleY>>8);

                        if (layerIndex == actorType) {
                            byte actorLayer = this.paletteBuf[stageOffset + 1]; // Render actors
                            int actorOffset = ((this.alphaBuf[actorLayer<<1]&0xff)<<8 | this.alphaBuf[(actorLayer<<1)+1]&0xff) + 1;
                            // The step depends on the entry just read: 5 bytes for a point entry,
                            // 7 when bit 0 of its descriptor is set and the end is stored as two
                            // bytes, 9 when bit 7 of the id byte asks for two 16-bit words. The
                            // increment runs after the body, so dataPtr already holds this entry's
                            // descriptor.
                            for (int dataIndex = 0, dataLimit = this.layerData[actorLayer].length; dataIndex < dataLimit; dataIndex += 5+((dataPtr&1)*(2+((this.layerData[actorLayer][dataIndex]&0x80)>>6)))) {
                                int id = this.layerData[actorLayer][dataIndex]&0x7f;
                                int dataOfs = (this.alphaBuf[actorOffset+(id<<1)]&0xff)<<8 | this.alphaBuf[actorOffset+(id<<1)+1]&0xff; // Descriptor of this entry
                                dataPtr = this.alphaBuf[dataOfs];
                                int dataFlags;
                                int itemLeft;
                                int itemTop;
                                // This pointer goes to the string of images that matches this actor (0 meaning this one doesn't render)
                                if ((dataFlags = (this.paletteBuf[stageOffset+2+(id<<1)]&0xff)<<8 | this.paletteBuf[stageOffset+3+(id<<1)]&0xff) != 0
                                // Check display condition
                                && (dataPtr&1) != 0
                                && (itemLeft = ((this.layerData[actorLayer][dataIndex+1]&0xff)<<8 | this.layerData[actorLayer][dataIndex+2]&0xff)*10) < boxRight
                                && (itemTop = ((this.layerData[actorLayer][dataIndex+3]&0xff)<<8 | this.layerData[actorLayer][dataIndex+4]&0xff)*10) < boxBottom) {
                                    int sizeBytes = ((this.layerData[actorLayer][dataIndex]&0x80)>>7)+1; // Flag that determines if the ending point is stored in bytes or words
                                    int itemRight;
                                    if (sizeBytes == 1) {
                                        itemRight = itemLeft + (this.layerData[actorLayer][dataIndex+5]&0xff)*10;
                                    }
                                    else {
                                        itemRight = itemLeft + ((this.layerData[actorLayer][dataIndex+5]&0xff)<<8 | this.layerData[actorLayer][dataIndex+6]&0xff)*10;
                                    }
                                    if (itemRight > boxLeft) {
                                        int itemBottom;
                                        if (sizeBytes == 1) {
                                            itemBottom = itemTop + (this.layerData[actorLayer][dataIndex+6]&0xff)*10;
                                        }
                                        else {
                                            itemBottom = itemTop + ((this.layerData[actorLayer][dataIndex+7]&0xff)<<8 | this.layerData[actorLayer][dataIndex+8]&0xff)*10;
                                        }
                                        if (itemBottom > boxTop) {
                                            // World to screen: x/25 - cameraX3/25 + 120 at scale
                                            // 6400. An item at 3000 with the camera at 2500 lands
                                            // at 120 + 120 - 100 = 140.
                                            int screenX1 = 120 + (itemLeft<<8)/scaleX - viewX;
                                            int screenY1 = 160 + (itemTop<<8)/scaleY - viewY;
                                            int screenX2 = 120 + (itemRight<<8)/scaleX - viewX;
                                            int screenY2 = 160 + (itemBottom<<8)/scaleY - viewY;

                                            // Tile width is a 16-bit fraction of the 240 pixel
                                            // screen: 128 gives 120 pixels.
                                            int tileWidth = ((this.paletteBuf[dataFlags]&0xff)<<8 | this.paletteBuf[dataFlags+1]&0xff)*240>>8;
                                            int slope = 0;
                                            int sa;
                                            // Angle; vertical and horizontal ones are ignored
                                            if ((dataPtr&2) != 0 && (sa = this.alphaBuf[dataOfs+4]*5)%90 != 0 && sa > -90 && sa < 90) {
                                                // Tangent in 10-bit fixed point: 45 degrees gives
                                                // 1024.
                                                slope = (sinFixed(sa)<<10)/cosFixed(sa);
                                            }
                                            int slopeStart = 0;
                                            // Horizontal distance before the slope starts: the
                                            // item width plus the run needed to climb its height,
                                            // never below 0.
                                            if (slope != 0 && (slopeStart = screenX2-screenX1+(screenY2-screenY1<<10)/slope) < 0) {
                                                slopeStart = 0;
                                            }
                                            int startX = screenX1;
                                            // Skips whole tiles only, so the pattern keeps its
                                            // phase; startX keeps the unshifted origin for the
                                            // slope.
                                            while (screenX1 < -120-tileWidth) {
                                                screenX1 += tileWidth;
                                            }
                                            while (screenX2 > 360+tileWidth) {
                                                screenX2 -= tileWidth;
                                            }
                                            while (screenX1 < screenX2) {
                                                // Each tile holds a count byte and then 3 bytes per
                                                // piece: image id, unsigned x offset and signed y
                                                // offset, both in 1/256ths of the tile width.
                                                for (int pi = 0; pi < this.paletteBuf[dataFlags+2]; ++pi) {
                                                    byte ai = this.paletteBuf[dataFlags+pi*3+3]; // Grab image id
                                                    int width;
                                                    int drawX;
                                                    if ((width = getImageSize(imageGroup, ai, 0)) != 0 && // Groups of images are drawn in order
                                                    (drawX = screenX1 + ((this.paletteBuf[dataFlags+pi*3+4]&0xff)*tileWidth>>8)) < screenX2) {
                                                        int ypos = screenY1;
                                                        if (drawX-startX > slopeStart) {
                                                            ypos -= (drawX-startX-slopeStart)*slope>>10;
                                                        }
                                                        // Pieces are centred on their point; 20 is the value
                                                        // of Graphics.TOP | Graphics.LEFT.
                                                        drawImageAt(graphics, drawX-(width>>1), ypos+(this.paletteBuf[dataFlags+pi*3+5]*tileWidth>>8)-(getImageSize(imageGroup, ai, 1)>>1), imageGroup, ai, 20);
                                                    }
                                                }
                                                screenX1 += tileWidth;
                                            }

                                        }
                                    }
                                }
                            }
                            // Leaves the switch for this layer: static entries are drawn only
                            // where the layer has data.
                            if (this.layerData[layerIndex] == null) {
                                break; // Don't render a set of images for this layer if its data doesn't exist
                            }
                        }
                        // Each layer's table holds one byte that is skipped and then a 16-bit
                        // descriptor pointer per id. The descriptor has flags in byte 0, an RGB
                        // colour in bytes 1 to 3, and angle or run and rise in bytes 4 and 5.
                        int startOfs = ((this.alphaBuf[layerIndex<<1]&0xff)<<8 | this.alphaBuf[(layerIndex<<1)+1]&0xff) + 1;
                        // Same entry stride as the actor loop: 5, 7 or 9 bytes, chosen by
                        // descriptor bit 0 and id bit 7. A continue from the cull below still
                        // takes this step.
                        for (int dataIndex = 0, dataLimit = this.layerData[layerIndex].length; dataIndex < dataLimit; dataIndex += 5+((dataPtr&1)*(2+((this.layerData[layerIndex][dataIndex]&0x80)>>6)))) {
                            int id = this.layerData[layerIndex][dataIndex]&0x7f;
                            int dataOfs = (this.alphaBuf[startOfs+(id<<1)]&0xff)<<8 | this.alphaBuf[startOfs+(id<<1)+1]&0xff; // Descriptor of this entry
                            dataPtr = this.alphaBuf[dataOfs];
                            int itemLeft;
                            int itemTop;
                            if ((itemLeft = ((this.layerData[layerIndex][dataIndex+1]&0xff)<<8 | this.layerData[layerIndex][dataIndex+2]&0xff)*10) < boxRight
                            && (itemTop = ((this.layerData[layerIndex][dataIndex+3]&0xff)<<8 | this.layerData[layerIndex][dataIndex+4]&0xff)*10) < boxBottom) {
                                if ((dataPtr&1) != 0) {
                                    int sizeBytes = ((this.layerData[layerIndex][dataIndex]&0x80)>>7)+1; // Flag that determines if the ending point is stored in bytes or words
                                    int itemRight;
                                    if (sizeBytes == 1) {
                                        itemRight = itemLeft + (this.layerData[layerIndex][dataIndex+5]&0xff)*10;
                                    }
                                    else {
                                        itemRight = itemLeft + ((this.layerData[layerIndex][dataIndex+5]&0xff)<<8 | this.layerData[layerIndex][dataIndex+6]&0xff)*10;
                                    }
                                    if (itemRight > boxLeft) {
                                        int itemBottom;
                                        if (sizeBytes == 1) {
                                            itemBottom = itemTop + (this.layerData[layerIndex][dataIndex+6]&0xff)*10;
                                        }
                                        else {
                                            itemBottom = itemTop + ((this.layerData[layerIndex][dataIndex+7]&0xff)<<8 | this.layerData[layerIndex][dataIndex+8]&0xff)*10;
                                        }
                                        if (itemBottom > boxTop) {
                                            int screenX1 = 120 + (itemLeft<<8)/scaleX - viewX;
                                            int screenY1 = 160 + (itemTop<<8)/scaleY - viewY;
                                            int screenX2 = 120 + (itemRight<<8)/scaleX - viewX;
                                            int screenY2 = 160 + (itemBottom<<8)/scaleY - viewY;
                                            // Entries wholly outside the scene rectangle are
                                            // skipped; right and bottom are exclusive.
                                            if (screenX1 >= right || screenY1 >= bottom || screenX2 <= left || screenY2 <= top) {
                                                continue;
                                            }
                                            if ((dataPtr&2) != 0) {
                                                fillWedge(graphics, screenX1, screenY1, screenX2, screenY2, this.alphaBuf[dataOfs+4]*5, (this.alphaBuf[dataOfs+1]&0xff)<<16 | (this.alphaBuf[dataOfs+2]&0xff)<<8 | this.alphaBuf[dataOfs+3]&0xff);
                                            }
                                            else {
                                                int width;
                                                if ((width = getImageSize(imageGroup, id, 0)) != 0) {
                                                    int height = getImageSize(imageGroup, id, 1);
                                                    if ((dataPtr&4) != 0) {
                                                        // Sloped strip: optional start and end pieces around a repeated middle image
                                                        int imageStart = getImageSize(imageGroup, id+1, 0);
                                                        int imageEnd = getImageSize(imageGroup, id+2, 0);
                                                        int run = this.alphaBuf[dataOfs+4]&0xff;
                                                        byte rise = this.alphaBuf[dataOfs+5];
                                                        // Avoids dividing by zero when the run byte is 0;
                                                        // rise is signed so the strip can climb or fall.
                                                        if (run == 0) {
                                                            run = 1;
                                                        }
                                                        if (imageStart != 0) {
                                                            drawImageAt(graphics, screenX1, screenY1, imageGroup, id+1, 20);
                                                        }
                                                        // Clips the repeated middle image between the start
                                                        // and end pieces so the last copy cannot overlap the
                                                        // end piece.
                                                        graphics.setClip(screenX1+imageStart, 0, screenX2-screenX1-imageStart-imageEnd, 320);
                                                        for (int i = screenX1+imageStart; i < screenX2-imageEnd; i += width) {
                                                            drawImageAt(graphics, i, screenY1+(i-screenX1)*rise/run, imageGroup, id, 20);
                                                        }
                                                        // Restores the scene clip that the strip clip
                                                        // replaced.
                                                        graphics.setClip(left, top, right-left, bottom-top);
                                                        if (imageEnd != 0) {
                                                            drawImageAt(graphics, screenX2-imageEnd, screenY1+(screenX2-imageEnd-screenX1)*rise/run, imageGroup, id+2, 20);
                                                        }
                                                    }
                                                    else {
                                                        // Tiles fill the whole box; the clip trims the last
                                                        // partial row and column.
                                                        graphics.setClip(screenX1, screenY1, screenX2-screenX1, screenY2-screenY1);
                                                        for (int i = screenY1; i < screenY2; i += height) {
                                                            for (int j = screenX1; j < screenX2; j += width) {
                                                                drawImageAt(graphics, j, i, imageGroup, id, 20);
                                                            }
                                                        }
                                                        graphics.setClip(left, top, right-left, bottom-top);
                                                    }
                                                }
                                                else {
                                                    // Without an image the item is a solid box in the
                                                    // descriptor's colour.
                                                    graphics.setColor((this.alphaBuf[dataOfs+1]&0xff)<<16 | (this.alphaBuf[dataOfs+2]&0xff)<<8 | this.alphaBuf[dataOfs+3]&0xff);
                                                    graphics.fillRect(screenX1, screenY1, screenX2-screenX1, screenY2-screenY1);
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    int width;
                                    // Point entries are anchored at their bottom centre, so only
                                    // the top-left corner is tested against the box.
                                    if (itemLeft > boxLeft && itemTop > boxTop && (width = getImageSize(imageGroup, id, 0)) != 0) { // Render image
                                        int height = getImageSize(imageGroup, id, 1);
                                        int imageX = 120 + (itemLeft<<8)/scaleX - viewX - (width>>1);
                                        // The +1 puts the image's bottom row on itemTop itself.
                                        int imageY = 160 + (itemTop<<8)/scaleY - viewY - height + 1;
                                        if (imageX < right && imageY < bottom && imageX + width > left && imageY + height > top) {
                                            drawImageAt(graphics, imageX, imageY, imageGroup, id, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }
            } // End switch layer
        } // End for layers

    }


}
