package com.alvavel.oaclient.bean;

import com.alvavel.oaclient.bean.visual.VisualFields;

/**
 * A score exchange row; each column is a module field with its title, value and text.
 */
public class IntegrationExchan {
	private int id;
	private VisualFields user_name;
	private VisualFields cur_date;
	private VisualFields exchange_goods;
	private VisualFields dept;
	private VisualFields score;
	private VisualFields score_residual;

	public int getId() {
		return id;
	}

	public VisualFields getUser_name() {
		return user_name;
	}

	public VisualFields getCur_date() {
		return cur_date;
	}

	public VisualFields getExchange_goods() {
		return exchange_goods;
	}

	public VisualFields getDept() {
		return dept;
	}

	public VisualFields getScore() {
		return score;
	}

	public VisualFields getScore_residual() {
		return score_residual;
	}
}
