/*
 * Serializable holder for one account's health settings: an account id, an image URL and three
 * flags. HealthSettingActivity casts a loaded result to this type and passes it as an intent extra
 * to HealthSettingPrivacyRemind, which reads the three flags to set its switches. Implementing
 * Serializable is what lets it travel inside that Intent.
 */
package com.welbefen.kit.health.bean;

import java.io.Serializable;

public class HealthSettingPO implements Serializable{
    private int account_id;
    private String image_url;
    private boolean join_ranking;
    private boolean rev_like;
    private boolean rev_ranking;

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setJoin_ranking(boolean join_ranking) {
        this.join_ranking = join_ranking;
    }

    public void setRev_like(boolean rev_like) {
        this.rev_like = rev_like;
    }

    public void setRev_ranking(boolean rev_ranking) {
        this.rev_ranking = rev_ranking;
    }

    public int getAccount_id() {
        return account_id;
    }

    public String getImage_url() {
        return image_url;
    }

    public boolean isJoin_ranking() {
        return join_ranking;
    }

    public boolean isRev_like() {
        return rev_like;
    }

    public boolean isRev_ranking() {
        return rev_ranking;
    }
}
