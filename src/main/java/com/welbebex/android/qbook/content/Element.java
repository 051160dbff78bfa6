/*
 * An element is built in two steps. First the constructor copies one row of Page.loadElements'
 * query by column position. Then load(db, language) reads the element's assets, animation options,
 * tap interactions, event triggers, sub-texts and text timings from the same open database. Its
 * own coordinates are stored unscaled and multiplied by the page's (that is, the book's) scale
 * factor on each getter call, while sub-text boxes are scaled once when read. The view field is
 * transient, so after deserialization it is null until setView is called again.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of a page. Positions and sizes are returned in canvas pixels, scaled by the book's
 * scale factor. The view built for it is not serialized.
 */
public class Element implements Serializable {
    private final Page page;
    private final int id;
    private final int type;
    private final String identifier;
    private final double x, y, width, height;
    private final int parentID;
    private final int groupOrder;
    private final String additionalInfo;
    private final String text;
    private final boolean isParallax;
    private final int parallaxIntensity;
    private final boolean audioLoop;
    private final boolean autoStart;
    private List<Asset> assets = new ArrayList<>();
    private List<AnimationOption> animationOptions = new ArrayList<>();
    private List<BasicInteraction> basicInteractions = new ArrayList<>();
    private List<EventTriggerOption> eventTriggers = new ArrayList<>();
    private List<SubText> subTexts = new ArrayList<>();
    private List<TextTiming> textTimings = new ArrayList<>();
    private transient View view;

    /**
     * Column indexes 0 to 14 must match the SELECT order in Page.loadElements; reordering that
     * query shifts every field.
     */
    Element(Page page, Cursor c) {
        this.page = page;
        id = c.getInt(0);
        type = c.getInt(1);
        identifier = c.getString(2);
        x = c.getDouble(3);
        y = c.getDouble(4);
        width = c.getDouble(5);
        height = c.getDouble(6);
        parentID = c.getInt(7);
        // A NULL group_order becomes -1, so it differs from a stored 0.
        groupOrder = c.isNull(8) ? -1 : c.getInt(8);
        additionalInfo = c.getString(9);
        text = c.getString(10);
        // Flags are stored as integers; any nonzero value counts as true.
        isParallax = c.getInt(11) != 0;
        parallaxIntensity = c.getInt(12);
        audioLoop = c.getInt(13) != 0;
        autoStart = c.getInt(14) != 0;
    }

    /**
     * Appends to the lists, so calling it twice on the same Element would repeat every entry;
     * Page.loadElements builds fresh Elements on each load.
     */
    void load(SQLiteDatabase db, String language) {
        String[] args = {String.valueOf(id)};
        // The scale is read once here because sub-text boxes are stored already scaled, unlike
        // this element's own x, y, width and height.
        double scale = getScaleFactor();
        String bookPath = page.getBook().getBookPath();
        // Sorting by position and then id keeps the order stable when two assets share a position.
        Cursor c = db.rawQuery("SELECT id, type, filename, additional_info, duration FROM assets WHERE element_id = ? ORDER BY position, id", args);
        while (c.moveToNext()) {
            assets.add(new Asset(bookPath, c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getDouble(4)));
        }
        c.close();
        c = db.rawQuery("SELECT loop, auto_start, freezes_when_done, loop_interval, frame_interval FROM animation_options WHERE element_id = ?", args);
        while (c.moveToNext()) {
            animationOptions.add(new AnimationOption(c.getInt(0) != 0, c.getInt(1) != 0, c.getInt(2) != 0, c.getInt(3), c.getInt(4)));
        }
        c.close();
        c = db.rawQuery("SELECT command, playable FROM basic_interactions WHERE element_id = ? ORDER BY id", args);
        while (c.moveToNext()) {
            basicInteractions.add(new BasicInteraction(c.getString(0), c.getInt(1) != 0));
        }
        c.close();
        // Trigger rows with a NULL language apply to every language.
        eventTriggers = EventTriggerOption.load(db, "element_id = ?", String.valueOf(id), language);
        // Ordered by location, which is text order; AudioTextView only turns sub-texts with parent
        // id 0 into tap targets.
        c = db.rawQuery("SELECT id, name, x, y, width, height, location, length, parent_sub_text_id FROM sub_texts WHERE element_id = ? ORDER BY location", args);
        while (c.moveToNext()) {
            subTexts.add(new SubText(c.getInt(0), c.getString(1), this, c.getDouble(2) * scale, c.getDouble(3) * scale,
                    c.getDouble(4) * scale, c.getDouble(5) * scale, c.getInt(6), c.getInt(7), c.getInt(8)));
        }
        c.close();
        // Ordered by start; AudioTextView.playPage takes the first and last timing as the start
        // and end of the whole narration.
        c = db.rawQuery("SELECT start, duration, location, length FROM text_timings WHERE element_id = ? ORDER BY start", args);
        while (c.moveToNext()) {
            textTimings.add(new TextTiming(c.getDouble(0), c.getDouble(1), c.getInt(2), c.getInt(3)));
        }
        c.close();
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Scaled on every call, e.g. a stored x of 100 with scale factor 1.5 gives 150.
     */
    public double getX() {
        return x * getScaleFactor();
    }

    public double getY() {
        return y * getScaleFactor();
    }

    public double getWidth() {
        return width * getScaleFactor();
    }

    public double getHeight() {
        return height * getScaleFactor();
    }

    public double getScaleFactor() {
        return page.getScaleFactor();
    }

    public int getParentID() {
        return parentID;
    }

    public int getGroupOrder() {
        return groupOrder;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * The text of a narrated text element (type 300).
     */
    public String getText() {
        return text;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public List<BasicInteraction> getBasicInteractions() {
        return basicInteractions;
    }

    public List<AnimationOption> getAnimationOptions() {
        return animationOptions;
    }

    public List<EventTriggerOption> getEventTriggers() {
        return eventTriggers;
    }

    public List<SubText> getSubTexts() {
        return subTexts;
    }

    public List<TextTiming> getTextTimings() {
        return textTimings;
    }

    public boolean getIsParallax() {
        return isParallax;
    }

    public int getParallaxIntensity() {
        return parallaxIntensity;
    }

    public boolean isAudioLoop() {
        return audioLoop;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public Page getPage() {
        return page;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
