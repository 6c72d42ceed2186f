package com.fennotra.news.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A vocabulary word of a lesson. A Java bean, so Kotlin callers may use both getText() and .text.
 * totalTime, startTime and chosenDistractors record how the word was answered in a game.
 */
public class VoxyString implements Serializable {

    private String id = "";
    private String text;
    private String key;
    private String definition;
    // URL of the word's audio.
    private String audio;
    // The sentence of the lesson the word appears in.
    private String context;
    private Distractors distractors = new Distractors();

    // Milliseconds from the question being shown to the right answer.
    @SerializedName("total_time")
    private Integer totalTime;
    @SerializedName("start_time")
    private String startTime = "";
    @SerializedName("chosen_distractors")
    private ArrayList<String> chosenDistractors;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getKey() {
        return key;
    }

    public String getDefinition() {
        return definition;
    }

    public String getAudio() {
        return audio;
    }

    public String getContext() {
        return context;
    }

    /**
     * Never null: a word sent without distractors has none.
     */
    public Distractors getDistractors() {
        return distractors != null ? distractors : new Distractors();
    }

    public Integer getTotalTime() {
        return totalTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public ArrayList<String> getChosenDistractors() {
        return chosenDistractors;
    }

    /**
     * Records the answer time from two epoch millisecond stamps; startTime is formatted like the
     * start_activity event.
     */
    public void setTiming(long start, long end) {
        startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date(start));
        totalTime = (int) (end - start);
    }

    // Copied, so later changes to the game's list do not reach this word.
    public void setChosenDistractors(ArrayList<String> list) {
        chosenDistractors = list == null ? null : new ArrayList<>(list);
    }
}
