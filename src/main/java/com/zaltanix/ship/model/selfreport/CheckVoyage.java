/*
 * Plain holder for a voyage review outcome: the voyage id as a long, the reviewer and opinion
 * text, and an int result.
 */
package com.zaltanix.ship.model.selfreport;

/**
 * 航次审核结果
 */
public class CheckVoyage {

    /**
     * A long, while the JSON voyage models carry ids as strings, so conversions go through
     * Long.parseLong or String.valueOf.
     */
    private long voyageId;

    private String reviewer;

    private String reviewOpinion;

    /**
     * 0驳回，1通过
     */
    private int reviewResult;

    public long getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(long voyageId) {
        this.voyageId = voyageId;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getReviewOpinion() {
        return reviewOpinion;
    }

    public void setReviewOpinion(String reviewOpinion) {
        this.reviewOpinion = reviewOpinion;
    }

    public int getReviewResult() {
        return reviewResult;
    }

    public void setReviewResult(int reviewResult) {
        this.reviewResult = reviewResult;
    }
}
