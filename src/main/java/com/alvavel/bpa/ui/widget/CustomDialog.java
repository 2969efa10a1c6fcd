/*
 * Builds a themed dialog from one inflated layout. Builder collects a title, a message or
 * comment-box mode, and two button texts with their listeners. create inflates the layout, hides
 * each part whose value was not given, and wires the buttons to call the stored listeners with the
 * dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Texts, title and mode are read once, in create;
 * the listeners, though, are read from the builder at each click.
 */
package com.alvavel.bpa.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavel.oaclient.R;

/**
 * 自定义提示对话框（标题、提示文字或评论输入框、确定/取消按钮），由 Builder 创建。
 * The buttons do not close the dialog: each listener calls dialog.dismiss() itself, so a
 * listener can keep it open (for example while the comment is empty).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private boolean isEdit;
		/**
		 * Filled only by create; each create call replaces it with the new dialog's input box, so
		 * getComment returns the box of the dialog built last.
		 */
		private EditText comment;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * true 显示评论输入框（代替提示文字），输入内容由 getComment() 读取
		 */
		public Builder setEdit(boolean isEdit) {
			this.isEdit = isEdit;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// The resource is resolved immediately and stored as a plain String, so the context
			// must be usable at this point.
			this.message = context.getText(message).toString();
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * 评论输入框；create() 之后才有值
		 */
		public EditText getComment() {
			return comment;
		}

		public CustomDialog create() {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Final so the click handlers below can pass this exact dialog to the caller's
			// listener.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated without a parent; the LayoutParams given to setContentView at the end set
			// its size instead.
			View layout = inflater.inflate(R.layout.dialog_normal_layout, null);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			// A null title hides the title view instead of showing it empty.
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			// The text alone decides whether the button shows: a button that has text but a null
			// listener is visible and does nothing when tapped.
			if (positiveButtonText != null) {
				positiveButton.setText(positiveButtonText);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Because the field is read at click time, calling setPositiveButton after
						// create swaps the listener of the dialog already built, though not its
						// label.
						if (positiveButtonClickListener != null) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			if (negativeButtonText != null) {
				negativeButton.setText(negativeButtonText);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.message);
			comment = (EditText) layout.findViewById(R.id.comment);
			// Edit mode hides the message even when one was set; the comment box takes its place.
			if (isEdit) {
				messageView.setVisibility(View.GONE);
				comment.setVisibility(View.VISIBLE);
			} else {
				comment.setVisibility(View.GONE);
				// With edit mode off and no message, only the title and buttons remain.
				if (message != null) {
					messageView.setText(message);
					messageView.setVisibility(View.VISIBLE);
				} else {
					messageView.setVisibility(View.GONE);
				}
			}
			// Full width, height wrapping the content.
			dialog.setContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return dialog;
		}
	}
}
