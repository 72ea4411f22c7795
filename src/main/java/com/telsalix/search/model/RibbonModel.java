package com.telsalix.search.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of a ribbon image (a strip of equally sized sprites, e.g. video key frames),
 * stored as the Perforce attribute {@code dam_ribbon_json}.
 */
public class RibbonModel extends DefaultModel {

    private String title;
    private String type;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Starts empty, so addSprite works without setSprites. After setSprites, new sprites go into
     * the list that was given, so it must be mutable.
     */
    private List<SpriteModel> sprites = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSpriteWidth(int spriteWidth) {
        this.spriteWidth = spriteWidth;
    }

    public void setSpriteHeight(int spriteHeight) {
        this.spriteHeight = spriteHeight;
    }

    public void setSprites(List<SpriteModel> sprites) {
        this.sprites = sprites;
    }

    public void addSprite(SpriteModel sprite) {
        sprites.add(sprite);
    }

    /**
     * One sprite: frame index, time (ms) and its top-left position in the ribbon image.
     */
    public static class SpriteModel {
        /**
         * No getters: these fields are written only through the ribbon's Gson JSON.
         */
        private final int index;
        private final long time;
        private final int x;
        private final int y;

        public SpriteModel(int index, long time, int x, int y) {
            this.index = index;
            this.time = time;
            this.x = x;
            this.y = y;
        }
    }
}
