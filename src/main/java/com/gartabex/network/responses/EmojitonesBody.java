/*
 * Parses a three-level JSON tree with Gson: the root "emojis" array holds Emoji items, each with a
 * "type" string and a "data" object (EmojiData), which in turn carries pack and brand details and
 * an "emojis_urls" array of EmojiUrl entries. The nested types are inner classes read only through
 * getters, and every level overrides toString, so printing the root dumps the whole tree. Getters
 * return the parsed arrays themselves, so a caller that changes an element changes this object.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class EmojitonesBody {
    @SerializedName("emojis")
    private Emoji[] emojis;

    public Emoji[] getEmojis() {
        return emojis;
    }

    /**
     * One entry of the root array; its emojiData is null when the JSON item has no "data" key.
     */
    public class Emoji {
        @SerializedName("type")
        private String type;

        @SerializedName("data")
        private EmojiData emojiData;

        public EmojiData getEmojiData() {
            return emojiData;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Emoji{" +
                    "type='" + type + '\'' +
                    ", emojiData=" + emojiData +
                    '}';
        }
    }

    /**
     * Pack and brand details plus the per-emoji URLs, bound from snake_case JSON keys.
     */
    public class EmojiData {

        @SerializedName("pack_id")
        private String packId;

        @SerializedName("pack_name")
        private String packName;

        @SerializedName("brand_id")
        private String brandId;

        @SerializedName("brand_name")
        private String branName;

        @SerializedName("tray_image")
        private String trayImage;

        @SerializedName("emojis_urls")
        private EmojiUrl[] emojiUrls;

        public String getBranName() {
            return branName;
        }

        public String getBrandId() {
            return brandId;
        }

        public EmojiUrl[] getEmojiUrls() {
            return emojiUrls;
        }

        public String getPackId() {
            return packId;
        }

        public String getPackName() {
            return packName;
        }

        public String getTrayImage() {
            return trayImage;
        }

        @Override
        public String toString() {
            // Arrays.toString prints the emojiUrls entries element by element instead of an array
            // reference; a null array prints as null.
            return "Emoji{" +
                    "packId='" + packId + '\'' +
                    ", packName='" + packName + '\'' +
                    ", brandId='" + brandId + '\'' +
                    ", branName='" + branName + '\'' +
                    ", trayImage='" + trayImage + '\'' +
                    ", emojiUrls=" + Arrays.toString(emojiUrls) +
                    '}';
        }
    }

    /**
     * One emoji's id, audio URL, unicode string and asset string, each taken as given from the
     * JSON.
     */
    public class EmojiUrl {
        @SerializedName("emoji_id")
        private String emojiId;

        @SerializedName("emoji_audio")
        private String emojiAudioUrl;

        @SerializedName("emoji_unicode")
        private String emojiUnicode;

        @SerializedName("emoji_asset")
        private String emojiAsset;

        public String getEmojiAsset() {
            return emojiAsset;
        }

        public String getEmojiAudioUrl() {
            return emojiAudioUrl;
        }

        public String getEmojiId() {
            return emojiId;
        }

        public String getEmojiUnicode() {
            return emojiUnicode;
        }

        @Override
        public String toString() {
            return "EmojiUrl{" +
                    "emojiId='" + emojiId + '\'' +
                    ", emojiAudioUrl='" + emojiAudioUrl + '\'' +
                    ", emojiUnicode='" + emojiUnicode + '\'' +
                    ", emojiAsset='" + emojiAsset + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Arrays.toString calls each Emoji's toString, which prints its EmojiData and, below that,
        // the EmojiUrl entries.
        return "EmojitonesBody{" +
                "emojis=" + Arrays.toString(emojis) +
                '}';
    }
}
