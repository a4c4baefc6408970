/*
 * Shows a grid with one cell per storage slot from FileSystemSlots, so the user can pick a slot to
 * open, save into or share, and can rename, delete or play the stored entries. The GridAdapter
 * builds each cell from the slot's current state and reports taps back to the dialog's own methods
 * through OnGridAdapterListener. A pick goes through selected, which in Save mode first asks about
 * overwriting and then for a title. It ends in okDismiss, which reports the slot to the
 * OnFileSelectedListener and closes the dialog. Renames and deletions write to FileSystemSlots and
 * then redraw the whole grid.
 */
package com.solmedex.wobblemagic.osdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.PopupMenu;
import com.solmedex.wobblemagic.FileSystemSlots;
import com.solmedex.wobblemagic.MainActivity;
import com.solmedex.wobblemagic.R;

public class SlotSelectionDialog extends Dialog implements
		View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
	private static final String TAG = "SlotSelectionDialog";

	/**
	 * Mode decides the title, whether a pick asks for a title (Save only), whether empty cells can
	 * be picked (Save only) and whether the play button shows (Open only).
	 */
	public enum Mode {
		Open, Save, Share
	}

	private GridView mGrid;
	/**
	 * Null when built through the three-argument constructor; getView then hides the play button.
	 */
	private MainActivity mMainActivity;
	private OnFileSelectedListener feedback;
	private Context context;
	private Mode mode;
	private GridAdapter mAdapter;
	/**
	 * Decoded once on first use and shared by all empty cells.
	 */
	private Bitmap emptySlotBitmap = null;
	/**
	 * Prefills the title prompt only for an empty slot, so setDefaultName must run before the user
	 * picks.
	 */
	private String default_title = null;
	/**
	 * Last clicked or long-clicked view; onMenuItemClick reads its Integer tag as the slot index.
	 */
	private View actionedView = null;

	public SlotSelectionDialog(Context context, Mode mode, OnFileSelectedListener feedback) {
		this(context, null, mode, feedback);
	}

	public SlotSelectionDialog(Context context, MainActivity activity, Mode mode, OnFileSelectedListener feedback) {
		super(context);
		this.mMainActivity = activity;
		this.context = context;
		this.mode = mode;
		this.feedback = feedback;

		// The layout must be set before buildView, which looks up the grid with findViewById.
		setContentView(R.layout.slotselection_dialog);
		buildView();

		switch (mode) {
		case Open:
			setTitle(R.string.slotselection_load);
			break;

		case Save:
			setTitle(R.string.slotselection_save);
			break;

		case Share:
			setTitle(R.string.slotselection_share);
			mode = Mode.Open;
			break;
		}
	}

	public void setDefaultName(String name) {
		default_title = name;
	}

	/**
	 * Routes the adapter's callbacks to the dialog: edit renames, delete asks for confirmation, a
	 * tap picks the slot and play sets the wallpaper.
	 */
	private void buildView() {
		mGrid = (GridView) findViewById(R.id.grid);
		mAdapter = new GridAdapter(context);
		mAdapter.setOnGridAdapterListener(new OnGridAdapterListener() {

			@Override
			public void onEditClicked(int position, String current_name) {
				edit(position, current_name);
			}

			@Override
			public void onDeleteClicked(int position) {
				deleteClicked(position);
			}

			@Override
			public void onClicked(int position) {
				selected(position);
			}

			@Override
			public void onPlayClicked(int position) {
				play(position);
			}
		});
		mGrid.setAdapter(mAdapter);
	}

	/**
	 * Reached only in Open mode with an activity set, since only then is the play button visible;
	 * the slot index goes straight to setWallpaper.
	 */
	protected void play(int position) {
		mMainActivity.setWallpaper(position);
	}

	/**
	 * Rebinds every cell, so each re-reads its name, thumbnail and empty state from
	 * FileSystemSlots.
	 */
	void refreshMiniature(int position) {
		mAdapter.notifyDataSetChanged(); // TODO: only update
		// that entry
	}

	interface OnGridAdapterListener {
		void onClicked(int position);

		void onDeleteClicked(int position);

		void onEditClicked(int position, String string);

		void onPlayClicked(int position);
	}

	/**
	 * slot_title is the entered text after a Save pick and null in every other mode.
	 */
	public interface OnFileSelectedListener {
		void onFileSelected(int slot_no, String slot_title);
	}

	/**
	 * The view's tag must be an Integer slot index, as getView sets on each image.
	 */
	@Override
	public void onClick(View v) {
		actionedView = v;
		int id = (Integer) v.getTag();
		selected(id);
	}

	/**
	 * Example in Save mode: tapping occupied slot 2 shows the overwrite prompt, Yes opens the
	 * title prompt and OK calls onFileSelected(2, text); No closes only the prompt and leaves the
	 * grid open. Other modes report the slot at once with a null title.
	 */
	void selected(int id) {
		if (mode == Mode.Save) {
			if (!FileSystemSlots.isSlotEmpty(this.getContext(), id)) {
				final AlertDialog query = new AlertDialog.Builder(context).create();
				query.setMessage(context.getText(R.string.msg_queryoverwrite));
				query.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.msg_queryoverwrite_btno),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								query.dismiss();
							}
						});
				query.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.msg_queryoverwrite_btyes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								askTitle(id);
							}
						});
				query.show();
			}
			else {
				this.askTitle(id);
			}
		}
		else {
			okDismiss(id, null);
		}
	}
	
	private void askTitle(final int id) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());

	    alert.setTitle(this.getContext().getString(R.string.save_settitle));

	    // Set an EditText view to get user input
	    final EditText input = new EditText(this.getContext());
	    // An occupied slot offers its current name; an empty one offers default_title if set, else
	    // an empty field.
	    if (!FileSystemSlots.isSlotEmpty(this.context, id)) {
	    	input.setText(FileSystemSlots.getSlotname(this.context, id));
	    } else if (default_title != null){
	    	input.setText(default_title);
	    }
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    
	    alert.setView(input);

	    alert.setPositiveButton(this.getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      final String text = input.getText().toString();
	      okDismiss(id, text);
	      }
	    });

	    alert.setNegativeButton(this.getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	      dialog.cancel();
	      }
	    });
	    alert.show();
	}

	/**
	 * The listener is optional and is told before the dialog closes.
	 */
	private void okDismiss(int id, String title) {
		if (feedback != null)
			feedback.onFileSelected(id, title);
		this.dismiss();
	}

	/**
	 * Returning true consumes the long press so no click fires after it.
	 */
	@Override
	public boolean onLongClick(View v) {
		actionedView = v;
		PopupMenu mnu = new PopupMenu(context, v);
		MenuInflater inflater = mnu.getMenuInflater();
		inflater.inflate(R.menu.slotmenu, mnu.getMenu());
		mnu.setOnMenuItemClickListener(this);
		mnu.show();
		return true;
	}

	/**
	 * Only action_delete is handled, and it empties the slot at once, without the confirmation
	 * deleteClicked asks for; any other item, or no actioned view, returns false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean rc = false;

		if (actionedView != null) {
			switch (item.getItemId()) {
			case R.id.action_delete:
				int id = (Integer) actionedView.getTag();
				delete(id);
				rc = true;
				break;
			}

		}

		return rc;
	}

	/**
	 * No closes only this confirmation; Yes empties the slot.
	 */
	void deleteClicked(final int id) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(context.getString(R.string.title_delete_slot));
		dlg.setMessage(context.getString(R.string.msg_delete_slot));
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(id);
					}
				});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dlg.dismiss();
					}
				});

		dlg.show();
	}

	void delete(int id) {
		// Empties the slot in storage first, so the redraw that follows shows the cell as empty.
		FileSystemSlots.emptySlot(getContext(), id);
		refreshMiniature(id);
	}

	/**
	 * Item ids equal positions and getItem returns null, so position serves as the slot index
	 * throughout.
	 */
	class GridAdapter extends BaseAdapter {
		OnGridAdapterListener mListener = null;
		LayoutInflater mInflater;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		void setOnGridAdapterListener(OnGridAdapterListener mListener) {
			this.mListener = mListener;
		}

		@Override
		public int getCount() {
			return FileSystemSlots.Max_Slots;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			
			// Reuses a recycled cell when given one; text, images and enabled states below are set
			// again on each bind.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.slotselection_entry, null);
			}
			else {
				view = convertView;
			}
			
			ImageView img = (ImageView) view.findViewById(R.id.image);
			img.setTag(position);
			img.setOnLongClickListener(SlotSelectionDialog.this);
			TextView label = (TextView) view.findViewById(R.id.label);
			boolean canBeSelected = false;
			final String org_name = FileSystemSlots.getSlotname(context, position);
			ImageButton btDelete = (ImageButton) view.findViewById(R.id.btn_delete);
			ImageButton btEdit = (ImageButton) view.findViewById(R.id.btn_edit);
			ImageButton btPlay = (ImageButton) view.findViewById(R.id.btn_play);
			Context ctx = SlotSelectionDialog.this.getContext();
			if (!FileSystemSlots.isSlotEmpty(ctx, position)) {
				// An occupied slot's thumbnail is decoded from its miniature file on every bind.
				Bitmap bmp = BitmapFactory.decodeFile(FileSystemSlots.miniatureFile(ctx, position).getPath());
				img.setImageBitmap(bmp);
				canBeSelected = true;
				String title = org_name;
				// An unnamed slot gets a label formatted from fmt_wallpaper_slot with its index as
				// the argument.
				if (title == null)
					title = String.format(SlotSelectionDialog.this.context
							.getString(R.string.fmt_wallpaper_slot), position);
				label.setText(title);

				btDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.onDeleteClicked(position);
					}
				});

				if (SlotSelectionDialog.this.mode == Mode.Open) {
					btPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null)
								mListener.onPlayClicked(position);
						}
					});
				}
			} else {
				if (SlotSelectionDialog.this.emptySlotBitmap == null)
					SlotSelectionDialog.this.emptySlotBitmap = BitmapFactory.decodeResource(
						SlotSelectionDialog.this.context.getResources(), R.drawable.ic_launcher);
				img.setImageBitmap(SlotSelectionDialog.this.emptySlotBitmap);
				
				// Empty slots can be picked only when saving into them.
				if (SlotSelectionDialog.this.mode == Mode.Save) {
					canBeSelected = true;
				}
				label.setText(R.string.label_slotempty);
			}

			// Play needs both Open mode and an activity to forward to.
			if (SlotSelectionDialog.this.mode == Mode.Open && SlotSelectionDialog.this.mMainActivity != null) {
				btPlay.setVisibility(View.VISIBLE);
			} else {
				btPlay.setVisibility(View.INVISIBLE);
			}

			// Empty cells outside Save mode get every control disabled.
			img.setEnabled(canBeSelected);
			btEdit.setEnabled(canBeSelected);
			btDelete.setEnabled(canBeSelected);
			btPlay.setEnabled(canBeSelected);

			// Pick and rename listeners are attached only to selectable cells.
			if (canBeSelected) {
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.onClicked(position);
					}
				});

				btEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null)
							mListener.onEditClicked(position, org_name);
					}
				});
			}

			return view;
		}
	}

	/**
	 * Prefilled with the current name when there is one; Save writes whatever text was entered,
	 * even empty, to the slot and redraws the grid.
	 */
	private void edit(final int position, String current_name) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setTitle(context.getString(R.string.title_saveas));
		dlg.setMessage(context.getString(R.string.msg_saveas));
		final EditText input = new EditText(context);
		if (current_name != null)
			input.setText(current_name);
		input.setHint(R.string.hint_saveas);
		dlg.setView(input);
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.bt_save),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int buttonno) {
						String name = input.getText().toString();
						FileSystemSlots.setSlotName(context, position, name);
						refreshMiniature(position);
					}
				});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.bt_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int buttonno) {
						dlg.cancel();
					}
				});

		dlg.show();
	}
}
