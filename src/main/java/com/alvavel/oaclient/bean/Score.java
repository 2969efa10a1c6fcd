/*
 * Holds a user's score figures, all as Strings. There is no constructor or setter that sets them,
 * so every field stays null unless reflection fills it.
 */
package com.alvavel.oaclient.bean;

public class Score {
	private String point_a;
	private String employed;
	private String score_employed;
	private String education;
	private String assess_score;
	private String point_b;
	private String score_fixed;
	private String point_b_plus;
	private String point_b_minus;
	private String used_point;
	private String score_mon;
	private String score_all;
	private String score_edu;
	private String post_name;
	private String score_job;

	/**
	 * Each getter returns the raw String. A caller that needs a number must parse it and handle
	 * null or non-numeric text itself.
	 */
	public String getPoint_a() {
		return point_a;
	}

	public String getEmployed() {
		return employed;
	}

	public String getScore_employed() {
		return score_employed;
	}

	public String getEducation() {
		return education;
	}

	public String getAssess_score() {
		return assess_score;
	}

	public String getPoint_b() {
		return point_b;
	}

	public String getScore_fixed() {
		return score_fixed;
	}

	public String getPoint_b_plus() {
		return point_b_plus;
	}

	public String getPoint_b_minus() {
		return point_b_minus;
	}

	public String getUsed_point() {
		return used_point;
	}

	public String getScore_mon() {
		return score_mon;
	}

	public String getScore_all() {
		return score_all;
	}

	public String getScore_edu() {
		return score_edu;
	}

	public String getPost_name() {
		return post_name;
	}

	public String getScore_job() {
		return score_job;
	}
}
