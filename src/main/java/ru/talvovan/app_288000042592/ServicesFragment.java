/*
 * Shows a list of services and opens the one the user taps. In forum mode the list holds forum
 * items from SessionManager; otherwise it holds the AppItem entries from ListItems, sorted with
 * ServiceComparator. setupViews builds the views once, fills items through reloadServices and
 * hands the same items list to a ServiceListAdapter. The adapter gets listeners for open, move,
 * remove and settings, and these edit that list in place. handleMessage and onResume later either
 * rebuild the list (reloadServices) or only redraw it (refreshList).
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.ServiceListAdapter;
import app.marks.BaseFragment;
import app.data.AlarmScheduler;
import config.AppFlags;
import util.FlagUtils;
import app.jalrotix.DeviceScale;
import items.ListItems;
import model.ContactInfo;
import model.ContactInfoFactory;
import model.ForumItem;
import ru.talvovan.app_288000042592.utils.DialogConfig;
import text.StringUtils;
import app.animation.BundleUtils;
import app.animation.ImageCache;
import app.animation.ListStyler;
import util.Logger;
import app.animation.SessionManager;
import app.animation.SubscriptionActions;
import app.animation.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ServicesFragment extends BaseFragment implements OnClickListener {
	private ListView servicesList;
	private RelativeLayout noServicesLayout;
	
	/**
	 * Never reassigned: every update clears and refills this one instance, so the adapter built
	 * over it in setupViews keeps seeing the current contents.
	 */
	private List<Object> items = new ArrayList<Object>();
	private ServiceListAdapter adapter;
	
	private String tabName;

	/**
	 * Makes setupViews run at most once per inflated view; onCreateView sets it back to false
	 * whenever it inflates a fresh layout.
	 */
	private boolean initialized = false;

	private void openAddService() {
		((ContactsMainMenuActivity)getActivity()).openAddServiceScreen();
	}

	/**
	 * Builds a fresh list inside a UI-posted runnable and then swaps it into items, so the adapter
	 * never sees a half-built list. setupViews passes false because the adapter is created only
	 * after this call.
	 */
	private void reloadServices(final boolean notifyDataSetChanged) {
		BaseActivity.postToUi(this, new Runnable() {
			@Override
			public void run() {
				final ArrayList<Object> services = new ArrayList<Object>();
				if (AppFlags.isForumMode()) {
					final ArrayList<ForumItem> forums = SessionManager.getForums();
					if (forums != null) {
						services.addAll(forums);
					}
				} else {
					// Keeps only non-null AppItem entries from the set; entries with an empty name
					// are logged but still shown.
					final HashSet<Object> hashSet = ListItems.getAll();
					if (hashSet != null && hashSet.size() > 0) {
						Iterator<Object> iterator = hashSet.iterator();
						while (iterator.hasNext()) {
							Object next = iterator.next();
							if (next == null) {
								continue;
							}
							if (!(next instanceof ListItems.AppItem)) {
								continue;
							}
							ListItems.AppItem app = (ListItems.AppItem)next;
							if (app.name == null || app.name.length() == 0) {
								Logger.warn("Services", String.format("no name of app for %d:%d", app.groupId, app.itemId));
							}
							services.add(app);
							Logger.debug("Services", "added app -> " + app.toString());
						}
					}
					// The unsorted list is persisted before sorting, and only in app mode; forum
					// items are neither saved nor sorted.
					ListItems.saveAll(services);
					Collections.sort(services, new ServiceComparator());
				}

				// Refills in place instead of replacing the reference, then shows either the list
				// or the empty-state layout.
				items.clear();
				items.addAll(services);
				updateEmptyState();

				if (notifyDataSetChanged) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Puts nulls after everything else and orders two AppItems by priority descending, then
	 * sortOrder ascending, then sort key. Any other pair of types compares as equal. Example:
	 * priorities 5 and 2 give result 3, the method returns -3, and the priority-5 item comes
	 * first. With equal priorities and sortOrder 1 versus 4, it returns -3, so sortOrder 1 comes
	 * first.
	 */
	public static final class ServiceComparator implements Comparator<Object> {
		@Override
		public int compare(final Object o1, final Object o2) {
			if (o1 == null && o2 == null) {
				return 0;
			}

			if (o2 == null) {
				return -1;
			}
			if (o1 == null) {
				return 1;
			}

			if (o1 instanceof ListItems.AppItem) {
				if (o2 instanceof ListItems.AppItem) {
					final ListItems.AppItem item1 = (ListItems.AppItem)o1;
					final ListItems.AppItem item2 = (ListItems.AppItem)o2;
					// higher priority first, then ascending sort order, then by name
					int result = item1.priority - item2.priority;
					if (result != 0) {
						return -result;
					}
					result = item1.sortOrder - item2.sortOrder;
					if (result != 0) {
						return result;
					}
					// Ties on both numbers fall back to a case-insensitive comparison of
					// getSortKey.
					return item1.getSortKey().compareToIgnoreCase(item2.getSortKey());
				}
			}

			return 0;
		}
	};

	/**
	 * The same constant is reported by getTabName.
	 */
	public static String getTabId() {
		return "main:services";
	}

	/**
	 * Stores the tab name under "tab_name", the key setupViews, applyRestoredState and saveState
	 * all use.
	 */
	public static ServicesFragment newInstance(String tabName) {
		final Bundle args = new Bundle();
		args.putString("tab_name", tabName);
		final ServicesFragment fragment = new ServicesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void setupViews(View view, Bundle savedInstanceState) {
		if (initialized) {
			return;
		}

		if (view == null) {
			return;
		}

		// tabName falls back to "" when the arguments lack the key, and it stays null if no
		// arguments resolve at all.
		final Bundle arguments = resolveArguments(savedInstanceState);
		if (arguments != null) {
			tabName = BundleUtils.getString(
					arguments,
					"tab_name",
					"");
		}

		servicesList = (ListView) view.findViewById(R.id.servicesView);
		servicesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		servicesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListStyler.style(servicesList, getMainActivity(), true);

		noServicesLayout =
				(RelativeLayout) view.findViewById(R.id.noServicesLayout);
		LinearLayout noServicesCaptionViewLayout = (LinearLayout) view.findViewById(
				R.id.servicesNoServicesCaptionViewLayout);
		TextView noServicesCaptionView = (TextView) view.findViewById(
				R.id.servicesNoServicesCaptionView);
		ViewUtils.applyFont(noServicesCaptionView, getMainActivity());
		final float scale = DeviceScale.getTextScale();
		ViewUtils.applyTextScale(noServicesCaptionView, scale);
		noServicesCaptionView.setIncludeFontPadding(false);
		ViewUtils.applyTextStyle(noServicesCaptionView, getMainActivity());
		// Pads the caption box by one text height on every side; for example, 42px text gives 42px
		// of padding.
		int textSize = (int)noServicesCaptionView.getTextSize();
		noServicesCaptionViewLayout.setPadding(textSize, textSize, textSize, textSize);
		noServicesCaptionViewLayout.setBackground(null);
		final LinearLayout noServicesAddServiceLayout = (LinearLayout) view.findViewById(
				R.id.servicesNoServicesAddServiceLayout);
		TextView noServicesAddServiceText = (TextView) view.findViewById(
				R.id.servicesNoServicesAddServiceText);
		ViewUtils.applyFont(noServicesAddServiceText, getMainActivity());
		ViewUtils.applyTextScale(noServicesAddServiceText, scale);
		noServicesAddServiceText.setIncludeFontPadding(false);
		// The cast truncates the half size: 45px text gives 22, so the padding is 44 horizontally
		// and 22 vertically.
		int halfTextSize = (int)(noServicesAddServiceText.getTextSize() * 0.5F);
		noServicesAddServiceLayout.setPadding(halfTextSize * 2, halfTextSize, halfTextSize * 2, halfTextSize);

		// The layout and its text share this listener, so a tap on either one opens the
		// add-service screen.
		OnClickListener addServiceClickListener = new OnClickListener() {
			public void onClick(final View view) {
				openAddService();
			}
		};

		noServicesAddServiceLayout.setOnClickListener(addServiceClickListener);
		noServicesAddServiceText.setOnClickListener(addServiceClickListener);

		// Stays hidden until updateEmptyState, called from reloadServices, decides which view to
		// show.
		noServicesLayout.setVisibility(View.GONE);

		reloadServices(false);

		adapter = new ServiceListAdapter(
				getMainActivity(),
				items,
				new OnClickListener() {
					public void onClick(View view) {
						// The row's tag is the item itself. An AppItem with a customAction runs
						// that action and opens no page. Otherwise the title, URLs and
						// "group:item" ids are gathered; for example, group 3 and item 17 give
						// "3:17". A forum item has no own URLs, so that value stays "". A missing
						// start URL shows a toast, logs a warning and launches nothing.
						final Object tag = view.getTag();
						if (tag == null) {
							return;
						}

						String title = "";
						String startUrl = "";
						String ownUrls = "";
						String elementIds = "";

						if (tag instanceof ListItems.AppItem) {
							final ListItems.AppItem item = (ListItems.AppItem)tag;
							if (item.customAction != null) {
								item.customAction.execute(getMainActivity());
								return;
							}
							title = item.name;
							startUrl = item.startUrl;
							ownUrls = item.ownUrls;
							elementIds = String.format("%d:%d", item.groupId, item.itemId);
							if (startUrl == null || startUrl.length() <= 0) {
								Toast.makeText(
										getMainActivity(),
										String.format(
												"Не задана стартовая ссылка для сервиса (%d:%d)",
												item.groupId, item.itemId),
										Toast.LENGTH_LONG).show();
								Logger.warn("Services", "! no startUrl for " + item.toString());
								return;
							}
						} else if (tag instanceof ForumItem) {
							final ForumItem item = (ForumItem)tag;
							title = item.getName();
							startUrl = item.getStartUrl();
							elementIds = String.format("%d:%d", item.getGroupId(), item.getItemId());
							if (startUrl == null || startUrl.length() <= 0) {
								Toast.makeText(
										getMainActivity(),
										String.format(
												"Не задана стартовая ссылка для сервиса (%d:%d)",
												item.getGroupId(), item.getItemId()),
										Toast.LENGTH_LONG).show();
								Logger.warn("Services", "! no startUrl for " + item.toString());
								return;
							}
						} else {
							return;
						}

						// Each extra goes through orDefault, so WebAppUrlActivity receives ""
						// rather than null for any missing value.
						final Intent openUrlIntent = new Intent(
								getMainActivity(), WebAppUrlActivity.class);

						BundleUtils.putExtra(
								openUrlIntent,
								"web_app_title_param",
								StringUtils.orDefault(title, ""));
						BundleUtils.putExtra(
								openUrlIntent,
								"web_app_start_url_param",
								StringUtils.orDefault(startUrl, ""));
						BundleUtils.putExtra(
								openUrlIntent,
								"web_app_own_urls_param",
								StringUtils.orDefault(ownUrls, ""));
						BundleUtils.putExtra(
								openUrlIntent,
								"web_app_element_ids_param",
								StringUtils.orDefault(elementIds, ""));

						BaseActivity.startFromFragment(ServicesFragment.this, openUrlIntent,
								"sf:start_app");
					}
				},
				new ServiceListAdapter.MoveListener() {
					@Override
					public void onMove(ListItems.AppItem item, int position) {
						// Position 0 moves the item one place up; any other value moves it one
						// place down. Nothing moves in forum mode, for an item that is absent
						// (indexOf gives -1), or at either end of the list. Example: in
						// [a,b,c,d,e], moving b down gives index 2. Removing b leaves [a,c,d,e],
						// and inserting at 2 gives [a,c,b,d,e]. Moving d down gives index 4, the
						// last index, so d is appended instead.
						if (AppFlags.isForumMode()) {
							return;
						}
						if (items == null || item == null) {
							return;
						}
						int index = items.indexOf(item);
						if (index >= 0) {
							if (position == 0) {
								index --;
							} else {
								index ++;
							}
						}
						final ArrayList<Object> newItems = new ArrayList<Object>();
						newItems.addAll(items);
						if (index < 0 || index >= newItems.size()) {
							return;
						}
						boolean after = false;
						if (index == newItems.size() - 1) {
							after = true;
						}
						newItems.remove(item);
						if (after) {
							newItems.add(item);
						} else {
							newItems.add(index, item);
						}
						// The new order is persisted at once. The on-screen swap is posted to the
						// ListView and is skipped if the views are gone.
						ListItems.saveOrder(newItems);
						
						if (servicesList == null || adapter == null) {
							return;
						}
						servicesList.post(new Runnable() {
							public void run() {
								items.clear();
								items.addAll(newItems);
								adapter.notifyDataSetChanged();
							}
						});
					}
				},
				new ServiceListAdapter.RemoveListener() {
					@Override
					public void onRemove(final ListItems.AppItem item, int position) {
						if (AppFlags.isForumMode()) {
							return;
						}
						if (item == null) {
							return;
						}
						// Acts only when position is 0, and only after a dialog answer of 2. Items
						// in group -3 are deleted through ListItems.removeItem. Any other item is
						// taken off the screen and then unsubscribed through SubscriptionActions
						// with a ContactInfo built from its ids.
						if (position == 0) {
							if (item.groupId == -3) {
								DialogActivity.showDialog(
										getMainActivity(),
										new DialogConfig(
												"Сервисы",
												"Удалить сервис?",
												2,
												-1),
										new DialogConfig.ConfirmListener() {
											@Override
											public void onResult(final DialogConfig params, final int answer) {
												if (answer == 2) {
													if (servicesList == null || adapter == null) {
														return;
													}
													servicesList.post(new Runnable() {
														public void run() {
															ListItems.removeItem(item);
															items.remove(item);
															adapter.notifyDataSetChanged();
															updateEmptyState();
														}
													});
												}
											}
										},
										false);
							} else {
								DialogActivity.showDialog(
										getMainActivity(),
										new DialogConfig(
												"Сервисы",
												"Удалить сервис?",
												2,
												-1),
										new DialogConfig.ConfirmListener() {
											@Override
											public void onResult(final DialogConfig params, final int answer) {
												if (answer == 2) {
													// Created before the post so the unsubscribe call
													// below does not depend on the posted runnable
													// running first.
													ContactInfo info = ContactInfoFactory.createElement(
															item.itemId, item.groupId);
													if (servicesList != null && adapter != null) {
														servicesList.post(new Runnable() {
															public void run() {
																items.remove(item);
																adapter.notifyDataSetChanged();
																updateEmptyState();
															}
														});
													}
													SubscriptionActions.unsubscribe(
															info,
															getMainActivity(),
															false,
															"Сервисы",
															true);
												}
											}
										},
										false);
							}
						}

					}
				}, new OnClickListener() {
					// Opens item settings only for tags with non-negative group and item ids; any
					// other tag type is ignored.
					public void onClick(View v){
						if (v == null) {
							return;
						}
						final Object tag = v.getTag();
						if (tag == null) {
							return;
						}

						int groupId = -1;
						int itemId = -1;
						if (tag instanceof ListItems.AppItem) {
							final ListItems.AppItem item = (ListItems.AppItem)tag;
							groupId = item.groupId;
							itemId = item.itemId;
						} else if (tag instanceof ForumItem) {
							final ForumItem item = (ForumItem)tag;
							groupId = item.getGroupId();
							itemId = item.getItemId();
						} else {
							return;
						}

						if (groupId < 0 || itemId < 0) {
							return;
						}

						BaseActivity.openItemSettings(
								getMainActivity(),
								itemId,
								groupId);

					}
				},
				this);

		servicesList.setDivider(null);
		servicesList.setAdapter(adapter);
		((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "services_create");
		// Set last, so an early return above leaves setupViews able to run again.
		initialized = true;
	}

	/**
	 * Only redraws the current items; unlike reloadServices, it does not rebuild the list.
	 */
	public void refreshList() {
		BaseActivity.postToActivityUi(getMainActivity(), new Runnable() {
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Shows exactly one of the list and the empty-state layout; a null or empty items list counts
	 * as empty.
	 */
	private void updateEmptyState() {
		boolean hasItems = items != null && items.size() > 0;
		if (noServicesLayout != null) {
			noServicesLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
		}
		if (servicesList != null) {
			servicesList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public String getTabName() {
		return getTabId();
	}

	@Override
	public String getLogName() {
		return "ServicesFragment";
	}

	@Override
	protected void applyRestoredState(final Bundle state) {
		super.applyRestoredState(state);
		if (state == null) {
			return;
		}
		// Overwrites tabName only when the key is actually present in the restored bundle.
		BundleUtils.BundleValue bundleValue = BundleUtils.readString(
				state,
				"tab_name",
				this.tabName);
		if (bundleValue != null && bundleValue.found) {
			this.tabName = bundleValue.value;
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		// Lets the base class consume a message first. The cases here either redraw (refreshList)
		// or rebuild (reloadServices), and the method returns false even after handling one. Code
		// 185 rebuilds only in forum mode, and 66 only when arg1 matches one of the two listed
		// values.
		if (super.handleMessage(msg)) {
			return true;
		}

		switch (msg.what) {
			case 64:
			case AlarmScheduler.MSG_MARK_DATA_CHANGED:
			case AlarmScheduler.MSG_MARK_LINK_CHANGED:
			case ImageCache.MSG_IMAGE_LOADED:
				this.refreshList();
				break;
			case 66:
				if (msg.arg1 == FlagUtils.SERVICES_CHANGED || msg.arg1 == 333) {
					this.reloadServices(true);
				}
				break;
			case 185:
				if (AppFlags.isForumMode()) {
					this.reloadServices(true);
				}
				break;
			case 3:
				this.reloadServices(true);
				break;
			case 192:
				this.refreshList();
				break;
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logTiming("SF.onActivityCreated<", Logger.logTiming("SF.onActivityCreated>", 0L));
	}

	@Override
	public void onStart() {
		super.onStart();

		((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "services_start");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		((ContactsMainMenuActivity)getActivity()).logTabEvent(tabName, "services_resume");

		// Rebuilds on every resume so that changes made on other screens appear. In forum mode it
		// also asks SessionManager for a forced update afterward.
		this.reloadServices(true);
		if (AppFlags.isForumMode()) {
			SessionManager.setForceUpdate(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
		if (this.getCachedView() == null) {
			// A newly inflated layout clears initialized so that setupViews fully wires it before
			// it is cached.
			final View view = inflater.inflate(
					R.layout.fragment_services_list, container,
					false);
			initialized = false;
			this.setCachedView(view);
			this.setupViews(view, savedInstanceState);
		} else {
			this.removeCachedView();
		}
        return this.getCachedView();
    }

	@Override
	public void onClick(View v) {
	}

	@Override
	public void saveState(final Bundle state) {
		if (state == null) {
			return;
		}
		try {
			// A null tabName is saved as "", and any exception from the write is swallowed.
			BundleUtils.putString(state, "tab_name", StringUtils.orDefault(tabName, ""));
		} catch (Exception ignored) {
		}
	}
}
