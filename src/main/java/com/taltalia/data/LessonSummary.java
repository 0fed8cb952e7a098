package com.taltalia.data;

/**
 * The member's lesson balance at a gym: lessons bought, taken and left, and the prepaid money left.
 */
public class LessonSummary {
    private int uid;
    private int gid;
    private int total;
    private int learnt;
    private int remain;
    private int remainMoney;

    public LessonSummary(int uid, int gid, int total, int learnt, int remain, int remainMoney) {
        this.uid = uid;
        this.gid = gid;
        this.total = total;
        this.learnt = learnt;
        this.remain = remain;
        this.remainMoney = remainMoney;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public int getTotal() {
        return total;
    }

    public int getLearnt() {
        return learnt;
    }

    public int getRemain() {
        return remain;
    }

    public int getRemainMoney() {
        return remainMoney;
    }
}
