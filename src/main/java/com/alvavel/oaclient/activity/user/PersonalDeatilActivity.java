/*
 * Shows a user profile passed in through the launching intent, lets the user edit the name,
 * gender, birthday, QQ, address and avatar, and sends the changes to the server. onCreate reads
 * the XddUsers object, initView looks up the views and tags each clickable one with an integer
 * constant, and fillDate copies the model into the views. Every click goes to onClick, which
 * dispatches on that tag. Saving posts the view values and, on a success code, copies them back
 * into xddUsers. An avatar comes from the camera (request 1) or the gallery (request 0), is
 * resolved to a file in onActivityResult and uploaded by uploadHeadUrl.
 */
package com.alvavel.oaclient.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.ForgetPwdActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.XddUsers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PersonalDeatilActivity extends BaseActivity {
	private TopBar person_detail_topbar;
	private Button leftBtn;
	private Button rightBtn;
	private EditText realNameEt;
	private TextView sexTv;
	private TextView mobileTv;
	private TextView deptTv;
	private TextView birthTv;
	private EditText qqEt;
	private EditText addressEt;
	private ImageView avatar_img;
	private TextView roleTv;
	/**
	 * These values are the view tags that onClick switches on. Every view registered with this
	 * activity as click listener must carry one of them as an Integer tag, because onClick unboxes
	 * getTag() directly.
	 */
	private final int LEFT_BTN = 1;
	private final int CHANGE_AVATAR_IMG = 2;
	private final int CHANGE_BIRTHDATE = 3;
	private final int CHANGE_SEX = 4;
	private final int SVAE_PERSON_INFO = 5;
	private final int CANCEL = 6;
	private final int CHOOSE_PICTURE = 7;
	private final int TAKE_PHOTO = 8;
	private final int MOBILE_CLICK=9;
    private ImageView mobile_line_img;
    private RelativeLayout mobile_rl;
	/**
	 * Built by showHeadiconDialog. The CANCEL, CHOOSE_PICTURE and TAKE_PHOTO tags are set only on
	 * that dialog's buttons, so it already exists when those cases dismiss it.
	 */
	private Dialog menuDialog;
	private DisplayImageOptions options;
	private SharedPreferencesUtil sp;
	/**
	 * Shared model for the screen. Edited fields reach it only after a successful save, and
	 * headUrl only after a successful upload. backAction and the mobile row pass it on to the next
	 * activity.
	 */
	private XddUsers xddUsers;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Most recent avatar file, set by either branch of onActivityResult and handed to
	 * uploadHeadUrl.
	 */
	private File mFile = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp=new SharedPreferencesUtil(this);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The default head image covers loading, an empty URI and a failed load. Images are cached
		// on disk but not in memory, decoded as RGB_565, and drawn with rounded corners of radius
		// 100.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head).showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head) .bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(false).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(100)).build();
		
		setContentView(R.layout.activity_personal_detail);
		// fillDate, changeSex and changeBirthDate all dereference this object, so the launching
		// intent must supply it under Constant.XDDUSER_KEY.
		xddUsers = (XddUsers)getIntent().getSerializableExtra(Constant.XDDUSER_KEY);
		initView();
		// Must come after initView, because fillDate writes into the view fields that initView
		// assigns.
		fillDate(xddUsers);
	}


	public void fillDate(XddUsers users) {
		realNameEt.setText(users.getRealName());
		// Gender 0 is shown as 男 and any other value as 女. modifyPersonInfor turns the label back
		// into 0 or 1.
		sexTv.setText(users.getGender() == 0 ? "男" : "女");
		mobileTv.setText(StrUtil.getNullStr(users.getMobile()));
		deptTv.setText(StrUtil.getNullStr(users.getDeptName()));
		birthTv.setText(StrUtil.getNullStr(users.getBirthday()));
		qqEt.setText(StrUtil.getNullStr(users.getQq()));
		roleTv.setText(StrUtil.getNullStr(users.getRole()));
		addressEt.setText(StrUtil.getNullStr(users.getAddress()));
		// With a non-empty head URL, the image is loaded from the web base URL plus "/" plus the
		// stored value. Otherwise the default head drawable is set as the background.
		if (StrUtil.getNullStr(users.getHeadUrl()).equals("")) {
			avatar_img.setBackgroundResource(R.drawable.default_head);
		} else {
			imageLoader.displayImage(MethodUtil.readWebUrl(this)+"/"+users.getHeadUrl(), avatar_img, options);
		}
	}

	/**
	 * 初始化组件
	 */
	public void initView() {
		person_detail_topbar = (TopBar) findViewById(R.id.person_deatil_topbar);
		leftBtn = person_detail_topbar.getLeftBtn();

		// The top bar's right button is relabelled and reused as the save action.
		rightBtn = person_detail_topbar.getRightBtn();
		rightBtn.setText(getString(R.string.save));

		rightBtn.setOnClickListener(this);
		rightBtn.setTag(SVAE_PERSON_INFO);

		realNameEt = (EditText) findViewById(R.id.realNameEt);
		sexTv = (TextView) findViewById(R.id.sexTv);
		sexTv.setOnClickListener(this);
		sexTv.setTag(CHANGE_SEX);
		mobileTv = (TextView) findViewById(R.id.mobileTv);



		deptTv = (TextView) findViewById(R.id.deptTv);
		birthTv = (TextView) findViewById(R.id.birthTv);
		qqEt = (EditText) findViewById(R.id.qqEt);
		addressEt = (EditText) findViewById(R.id.addressEt);

		leftBtn.setOnClickListener(this);
		leftBtn.setTag(LEFT_BTN);
		avatar_img = (ImageView) findViewById(R.id.avatar_img);
		avatar_img.setOnClickListener(this);
		avatar_img.setTag(CHANGE_AVATAR_IMG);

		birthTv.setOnClickListener(this);
		birthTv.setTag(CHANGE_BIRTHDATE);
        this.mobile_rl=(RelativeLayout) this.findViewById(R.id.mobile_rel);
        this.mobile_line_img=(ImageView) this.findViewById(R.id.moible_line);
        // The mobile row and its divider are forced visible here. Tapping the row opens
        // ForgetPwdActivity through the MOBILE_CLICK case.
        mobile_rl.setVisibility(View.VISIBLE);
        mobile_line_img.setVisibility(View.VISIBLE);

        mobile_rl.setOnClickListener(this);
        mobile_rl.setTag(MOBILE_CLICK);

		roleTv = (TextView) findViewById(R.id.role);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch ((Integer) v.getTag()) {
		case LEFT_BTN:
			backAction();
			break;
		case CHANGE_AVATAR_IMG:
			showHeadiconDialog();
			break;
		case CHANGE_BIRTHDATE:
			changeBirthDate();
			break;
		case CHANGE_SEX:
			changeSex();
			break;
		case SVAE_PERSON_INFO:
			modifyPersonInfor();
			break;

		case CANCEL:
			// Each of the dialog's buttons dismisses the menu first, then starts its picker where
			// one applies.
			menuDialog.dismiss();
			break;

		case CHOOSE_PICTURE:
			menuDialog.dismiss();
			choose_album();
			break;

		case TAKE_PHOTO:
			menuDialog.dismiss();
			takePhoto();
			break;
            // Passes the current xddUsers and isForgetPwd=false, then finishes. Pressing back from
            // the next screen will therefore not return here.
            case MOBILE_CLICK:
                Intent intent=new Intent(PersonalDeatilActivity.this, ForgetPwdActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable(Constant.XDDUSER_KEY,xddUsers);
                intent.putExtras(bundle);
                intent.putExtra("isForgetPwd",false);
                startActivity(intent);
                finish();

                break;
		default:
			break;
		}
	}

	/**
	 * 监听返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction already starts the main screen and finishes this one. The call to super still
		// runs, so the default back handling also happens.
		if (keyCode == event.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回
	 */
	public void backAction() {
		// Returns to MainXdbActivity with xddUsers under the "users" key. Text typed since the
		// last successful save is not included, because only a save copies the views into the
		// model.
		Intent intent = new Intent(PersonalDeatilActivity.this,
				MainXdbActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("users", xddUsers);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * 修改性别
	 */
	public void changeSex() {
		// The preselected item is the stored gender, not the label currently shown. Picking item 0
		// or 1 changes only sexTv, and the model changes when the user saves.
		new AlertDialog.Builder(this)
				.setTitle("请选择性别")
				.setSingleChoiceItems(
						new String[] { "男", "女" },
						xddUsers.getGender(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String sex = which == 0 ? "男" : "女";
								sexTv.setText(sex);
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * 修改出生日期
	 */
	public void changeBirthDate() {
		// The picker starts from the stored birthday, not birthTv. A date picked but not saved is
		// therefore not the starting point the next time the picker opens.
		Calendar ca = DateUtil.getCalendarByDate(StrUtil.getNullStr(xddUsers
				.getBirthday()));
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH);
		int day = ca.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, so 5 March 1990 arrives as (1990, 2, 5) and becomes
				// "1990-3-5". Parts are not zero-padded.
				String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				birthTv.setText(date);
			}
		}, year, month, day).show();
	}

	/**
	 * 显示更换头像的选择框
	 */
	public void showHeadiconDialog() {
		// The inflated menu has three buttons. Each gets a tag and this activity as listener, so
		// their clicks come back through onClick.
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.activity_change_headicon_dialog, null);

		Button bt = (Button) contentView.findViewById(R.id.take_photo);
		bt.setOnClickListener(this);
		bt.setTag(TAKE_PHOTO);
		bt = (Button) contentView.findViewById(R.id.choose_album);
		bt.setOnClickListener(this);
		bt.setTag(CHOOSE_PICTURE);
		bt = (Button) contentView.findViewById(R.id.cancelBtn);
		bt.setTag(CANCEL);
		bt.setOnClickListener(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		menuDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		// The dialog content is as wide as the default display minus 10 pixels, and its height
		// wraps the content.
		menuDialog.setContentView(contentView, new ViewGroup.LayoutParams(wm
				.getDefaultDisplay().getWidth() - 10,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = menuDialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();

		// The window is placed at x 0 with a vertical offset equal to the display height, applied
		// through onWindowAttributesChanged.
		wl.x = 0;

		wl.y = wm.getDefaultDisplay().getHeight();
		// 设置显示位置
		menuDialog.onWindowAttributesChanged(wl);

		menuDialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		menuDialog.show();
	}

	/**
	 * No output URI is supplied, so the camera returns its image as a Bitmap in the result extras
	 * under "data", which onActivityResult reads for request code 1.
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivityForResult(intent, 1);
	}

	public void choose_album() {
		// On API 19 and above, ACTION_PICK is shown through a chooser for any image type. Older
		// versions use GET_CONTENT limited to openable JPEGs. Both use request code 0.
		boolean isKitKat = Build.VERSION.SDK_INT >= 19;
		if (isKitKat) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");// 这句是选择照片
			startActivityForResult(Intent.createChooser(intent, "选择照片"), 0);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");// 这句是选择相册图片
			startActivityForResult(intent, 0);
		}
	}

	
	
	
	private void modifyPersonInfor() {
		// Dialog 0 stays up until onFinish removes it after either success or failure.
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("realName", realNameEt.getText().toString().trim());

		String birthday = birthTv.getText().toString();
		// The birthday is sent only when non-blank. Name, QQ and address are always sent, even
		// when empty.
		if (birthday != null && !birthday.trim().equals("")) {
			params.put("birthday", birthday);
		}
		params.put("qq", qqEt.getText().toString().trim());
		params.put("address", addressEt.getText().toString().trim());

		// Only the exact label 女 maps to 1. Anything else, including an empty label, sends 0.
		String trim = StrUtil.getNullStr(sexTv.getText().toString().trim());
		int sex = 0;
		if (!trim.equals("")) {
			if (trim.equals("女")) {
				sex = 1;
			}
		}
		params.put("gender", String.valueOf(sex));

		HttpUtil.post(MethodUtil.readWebUrl(this)
				+ Constant.MODIFY_PERSON_INFOR, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (null == response) {
								ToastUtil.showShortMessage(
										PersonalDeatilActivity.this,
										getResources().getString(
												R.string.request_failure));
								return;
							}

							// Success needs res 0 and result.returnCode 0. A res of -1 shows the
							// failure toast. A missing res or any other value shows nothing. JSON
							// errors fall into the catch below.
							if (!response.isNull("res")) {
								int res = response.getInt("res");

								if (res == 0) {
									JSONObject jsb = response
											.getJSONObject("result");
									int returnCode = jsb.getInt("returnCode");
									if (returnCode == 0) {
										// The model is refreshed from the current views, so
										// backAction and the mobile row carry the saved values.
										xddUsers.setBirthday(birthTv.getText()
												.toString().trim());
										String trim = StrUtil
												.getNullStr(sexTv.getText()
														.toString().trim());
										int sex = 0;
										if (!trim.equals("")) {
											if (trim.equals("女")) {
												sex = 1;
											}
										}
										xddUsers.setGender(sex);
										xddUsers.setRealName(realNameEt.getText()
												.toString().trim());
										xddUsers.setQq(qqEt.getText()
												.toString());
										xddUsers.setBirthday(birthTv.getText()
												.toString());
										xddUsers.setAddress(addressEt.getText()
												.toString());

										ToastUtil.showShortMessage(
												PersonalDeatilActivity.this,
												"修改成功！");
									} else {
										ToastUtil.showShortMessage(
												PersonalDeatilActivity.this,
												"修改失败！");
									}

								} else if (res == -1) {
									ToastUtil.showShortMessage(
											PersonalDeatilActivity.this,
											getResources().getString(
													R.string.request_failure));
								}
							}
						} catch (Exception e) {
							MyLogger.getLogger(
									ChangePwdActivity.class.getName()).e(
									String.valueOf(e.getMessage()));
							ToastUtil.showShortMessage(PersonalDeatilActivity.this,
									getResources().getString(R.string.request_failure));
						}

					}

					@Override
					public void onFailure(Throwable e) {
						ToastUtil.showShortMessage(PersonalDeatilActivity.this,
								getResources().getString(
										R.string.request_failure));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both onSuccess and onFailure, so the progress dialog
						// is always removed.
						removeDialog(0);
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera can return no data. Any result without data is ignored.
		if (data == null) {
			return;
		}

		// Gallery result: the content URI is queried for a filesystem path, the image is previewed
		// from that path, then uploaded. Any exception here is logged, and no upload happens
		// because the upload call sits inside the try.
		if (requestCode == 0) {
			Cursor actualimagecursor = null;
			try {
				Uri selectedImage = data.getData();
		        actualimagecursor = getContentResolver().query(selectedImage,null,null,null,null);
		        // Takes the first row and reads the MediaStore DATA column as the file path.
		        actualimagecursor.moveToFirst();         
		        String img_path = actualimagecursor.getString(actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		        mFile = new File(img_path);
		        imageLoader.displayImage("file://"+img_path, avatar_img, options);
		        
		        uploadHeadUrl(mFile);
			} catch (Exception e) {
				MyLogger.getLogger(PersonalDeatilActivity.class.getName()).e(e);
			} finally {
				if (actualimagecursor != null) {
					actualimagecursor.close();
				}
			}
		} else if (requestCode == 1) {
			// Camera result: runs only on RESULT_OK and only when external storage is mounted.
			// Otherwise nothing is saved or uploaded.
			if (resultCode == Activity.RESULT_OK) {

				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				// The file is named from the current time in the yyyyMMdd_kkmmss pattern.
				String name = new DateFormat().format("yyyyMMdd_kkmmss",
						Calendar.getInstance(Locale.CHINA))
						+ ".jpg";
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				FileOutputStream b = null;
				try {
					// The target directory is created first, so the file can be created inside
					// Constant.photospath.
					makeRootDirectory(Constant.photospath);
					mFile = new File(Constant.photospath + "/" + name);
					if (!mFile.exists()) {
						mFile.createNewFile();
					}
					b = new FileOutputStream(mFile);
					// The returned bitmap is written as a JPEG at quality 100, then the avatar is
					// previewed from the saved file.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
					imageLoader.displayImage("file://"+mFile.getAbsolutePath(), avatar_img, options);
				} catch (Exception e) {
					MyLogger.getLogger(PersonalDeatilActivity.class.getName())
							.e(e);

				} finally {
					if (b != null) {
						try {
							b.close();
						} catch (IOException e) {
							MyLogger.getLogger(PersonalDeatilActivity.class.getName()).e(e);
						}
					}
				}

				// This runs after the finally block, so the stream is closed before the file is
				// read for upload. It runs even when writing failed, passing whatever mFile was
				// last set to.
				uploadHeadUrl(mFile);
			}
		}
	}

	/**
	 * Creates the whole directory chain when it is missing. The mkdirs result is not checked and
	 * exceptions are swallowed, so a failure shows up only when the file is opened for writing.
	 */
	private static void makeRootDirectory(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Posts the session key and the image file as a multipart request. On res 0 with returnCode 0,
	 * the server's imageUrl is stored in xddUsers. A non-zero returnCode shows no message.
	 */
	public void uploadHeadUrl(File file){
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		try {
			// If the file is missing, the exception is logged and no request is sent.
			params.put("image", file);
		} catch (FileNotFoundException e) {
			MyLogger.getLogger(PersonalDeatilActivity.class.getName()).e(e.getMessage());
			// No request was started, so onFinish will never run. The dialog must be removed here.
			removeDialog(0);
			ToastUtil.showShortMessage(PersonalDeatilActivity.this,
					getResources().getString(R.string.request_failure));
			return;
		}
		HttpUtil.post(MethodUtil.readWebUrl(this)+Constant.UPLOAD_HEAD_IMAGE, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (null == response) {
						ToastUtil.showShortMessage(PersonalDeatilActivity.this,
								getResources().getString(R.string.request_failure));
						return;
					}
	
					if (!response.isNull("res")) {
						int res = response.getInt("res");
	
						if (res == 0) {
							JSONObject jsb = response.getJSONObject("result");
							int returnCode = jsb.getInt("returnCode");
							if (returnCode == 0) {
							    // Stored exactly as returned. fillDate would display it by
							    // prefixing the web base URL and "/".
							    String headUrl = jsb.getString("imageUrl");
							    xddUsers.setHeadUrl(headUrl);
								ToastUtil.showShortMessage(PersonalDeatilActivity.this,
										"头像上传成功！");
							}
	
						} else if (res == -1) {
							ToastUtil.showShortMessage(PersonalDeatilActivity.this,
									getResources().getString(
											R.string.request_failure));
						}
					}
				} catch (Exception e) {
					MyLogger.getLogger(ChangePwdActivity.class.getName()).e(
							String.valueOf(e.getMessage()));
					ToastUtil.showShortMessage(PersonalDeatilActivity.this,
							getResources().getString(R.string.request_failure));
				}
	
			}
	
			@Override
			public void onFailure(Throwable e) {
				ToastUtil.showShortMessage(PersonalDeatilActivity.this,
						getResources().getString(R.string.request_failure));
			}
	
			@Override
			public void onFinish() {
				super.onFinish();
				// Removes the dialog that this method showed at its start, after both success and
				// failure.
				removeDialog(0);
			}
		});
	}
}
