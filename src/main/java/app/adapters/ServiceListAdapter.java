/*
 * Binds a list that mixes AppItem and ForumItem objects to rows built from the service item
 * layout. getView reuses a ViewHolder kept in the row tag. It picks an icon through several
 * fallbacks, shows status and alarm state, and sets the title and description. It also wires a
 * popup menu whose entries depend on the listeners passed in and on the forum element found for
 * the row. The row object is stored as the tag of each clickable view, so the shared click
 * listeners can tell which row was pressed. In reduced mode the status icon, alarm icon and menu
 * are hidden.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.ContactNameFormatter;
import app.animation.PopupMenu;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import elements.ElementCounter;
import data.ForumAccess;
import items.ListItems.AppItem;
import model.ContactInfoFactory;
import model.Element;
import model.ElementTypes;
import model.FolderIcons;
import model.ForumIcons;
import model.ForumItem;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import system.AppSettings;
import text.StringUtils;
import util.Logger;
import config.AppFlags;

/**
 * Класс адаптера служб
 *
 */
public class ServiceListAdapter extends ItemListAdapter { 

	/**
	 * Класс обработчика кнопки смены порядка отображения
	 *
	 */
	public interface MoveListener {
		 /**
		  * The popup menu passes 0 for "move up" and 1 for "move down", not a target position in
		  * the list.
		  */
		 public abstract void onMove(AppItem item, int newIndex);
	}
	
	/**
	 * Класс обработчика кнопки удаления элемента
	 *
	 */
	public interface RemoveListener {
		 /**
		  * This adapter always passes 0 as the second argument.
		  */
		 public abstract void onRemove(AppItem item, int newindex);
	}
	
	/**
	 * Класс-контейнер для представления (View) элемента списка
	 *
	 */
	public static final class ViewHolder {

		ImageView iconImage; // Изображение значка
		ImageView statusImage; // Изображение статуса
		ImageView alarmImage; // Изображение анимации тревоги
		TextView nameText; // Текст названия
		TextView descriptionText; // Текст описания
		LinearLayout mainLayout; // Основная раскладка элемента
		LinearLayout totalLayout; // Полная раскладка элемента
		RelativeLayout menuLayout; // Раскладка меню	
		ImageView menuImage; // Изображение для меню	
		LinearLayout bottomLine; // Нижняя граница
		LinearLayout clickableLayout; // Область для обработки нажатий
	};

	private final BaseActivity activity; // Текущий раздел
	View.OnClickListener itemClickListener; // Обработчик кликов элементов
	View.OnClickListener iconClickListener; // Обработчик кликов по значку службы
	private MoveListener moveListener; // Обработчик для изменения порядка служб
	private RemoveListener removeListener; // Обработчик для удаления службы
	/**
	 * Passed unchanged to every ViewAnimations.updateTarget call in getView together with the
	 * fixed id 111 and the key "serviceInListAlarm".
	 */
	private Object alarmTarget; // Объект анимации
	/**
	 * The caller's list itself is stored, so getCount and getItem read whatever the owner has put
	 * in it by the time the list asks.
	 */
	private List<Object> items = null; // Данные, помещаемые в список

	/**
	 * Конструктор класса
	 * 
	 */
	public ServiceListAdapter(BaseActivity activity, List<Object> items, View.OnClickListener itemClick,
		MoveListener moveListener, RemoveListener removeListener, View.OnClickListener iconClick, Object alarmTarget) {

		// The same layout id is inflated again directly in getView.
		super(activity, R.layout.service_item_layout);

		this.activity = activity;
		this.itemClickListener = itemClick;
		this.iconClickListener = iconClick;
		this.items = items;
		this.moveListener = moveListener;
		this.removeListener = removeListener;
		this.alarmTarget = alarmTarget;
	}

	/**
	 * Поиск форума по владельцу и идентификатору
	 *
	 */
	private Element findForum(int forumOwnerId, int forumId) {

		// A negative id, such as the -1 default from getIconInfo, means there is no element to
		// look up, and the popup then treats the forum as unavailable.
		if (forumOwnerId < 0 || forumId < 0)
			return null;

		return ContactInfoFactory.getElement(forumId, forumOwnerId);
	}

	/**
	 * Получение информации о значке
	 *
	 */
	private Logger.ElementId getIconInfo(Object data) {

		if (data == null)
			return null;

		// Starts at (-1, -1), so an object of any other type yields ids that the icon and forum
		// lookups treat as absent.
		Logger.ElementId elementId = new Logger.ElementId( -1, -1);

		if (data instanceof AppItem) {

			AppItem item = (AppItem)data;

			// For an AppItem, forumId serves as the element id.
			elementId.id = item.forumId;
			elementId.ownerId = item.ownerId;
		}
		else
		if (data instanceof ForumItem) {

			ForumItem item = (ForumItem)data;

			elementId.id = item.getId();
			elementId.ownerId = item.getOwnerId();
		}

		return elementId;
	}

	/**
	 * Извлечение заголовка
	 *
	 */
	private String getItemTitle(Object data) {

		if (data == null)
			return null;

		if (data instanceof AppItem) {
			return ((AppItem)data).title;
		}
		else
		if (data instanceof ForumItem) {
			return ((ForumItem)data).getName();
		}

		return null;
	}

	/**
	 * Извлечение соответствующей службе форума
	 *
	 */
	private Element getItemForum(Object data) {

		if (data == null)
			return null;

		if (data instanceof AppItem) {
			// Only an AppItem carries an attached forum, so for a ForumItem the icon fallback that
			// uses it is skipped.
			return ((AppItem)data).forum;
		}

		return null;
	}

	/**
	 * Извлечение описания
	 *
	 */
	private String getItemDescription(Object data) {

		if (data == null)
			return null;

		if (data instanceof AppItem) {

			AppItem item = (AppItem)data;

			// The description is formatted from the element found by the item's ids plus the
			// attached forum, with "Сервис" as the fallback text.
			Element serviceElement = ContactInfoFactory.getElement(item.forumId, item.ownerId);
			Logger.debug(serviceElement);
			Logger.debug(item.forum);
			return ContactNameFormatter.format(serviceElement, item.forum, "Сервис").text;
		}
		if (data instanceof ForumItem) {

			ForumItem item = (ForumItem)data;

			// If the forum has no description, "Сервис" is shown instead.
			return StringUtils.orDefault(item.getDescription(), "Сервис");
		}

		return null;
	}

	/**
	 * Извлечение цвета текста для заданного объекта
	 *
	 */
	private String getTextColor(Object e) {

		// Anything that is not an Element, including AppItem and ForumItem objects, gets the fixed
		// default color.
		if (e != null && e instanceof Element) {
			return Element.getTextColor((Element)e);
		}

		return "#4653C8";
	}

	/**
	 * Изменение левого отступа
	 *
	 */
	private void setLeftMargin(LinearLayout line, int leftMargin) {

		if (line == null)
			return;

		// The cast assumes the divider sits in a LinearLayout. Only the left margin gets the
		// value; the other three margins are set to 0.
		android.widget.LinearLayout.LayoutParams params =
			(android.widget.LinearLayout.LayoutParams)line.getLayoutParams();

		if (params != null) {
			params.setMargins(leftMargin, 0, 0, 0);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false tells the ListView that rows may differ in being enabled, so it checks
		// each position instead of treating the whole list as enabled.
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int position, View currentView, ViewGroup parent) {

		// Object will be ForumItem or AppItem
		final Object data = ((getItem(position)));

		if (data == null)
			return currentView;

		View view = currentView;
		ViewHolder holder = null;

		// A new row is inflated once and its child lookups are cached in the holder. A recycled
		// row still shows the previous row's state, so every property below is set again on each
		// call.
		if (currentView == null) {

			view = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, parent, false);

			ImageView iconImage = (ImageView)view.findViewById(R.id.serviceItemIconImage);
			ImageView statusImage = (ImageView)view.findViewById(R.id.serviceItemStatusImage);
			ImageView alarmImage = (ImageView)view.findViewById(R.id.serviceItemAlarmAnimationImg);
			TextView nameText = (TextView)view.findViewById(R.id.serviceItemNameText);
			TextView descriptionText = (TextView)view.findViewById(R.id.serviceItemDescriptionText);
			LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.serviceItemMainLayout);
			LinearLayout totalLayout = (LinearLayout)view.findViewById(R.id.serviceItemTotalLayout);
			RelativeLayout menuLayout = (RelativeLayout)view.findViewById(R.id.serviceItemMenuLayout);
			ImageView menuImage = (ImageView)view.findViewById(R.id.serviceItemMenuImage);
			LinearLayout bottomLine = (LinearLayout)view.findViewById(R.id.serviceItemBottomLine);
			LinearLayout clickableLayout = (LinearLayout)view.findViewById(R.id.serviceItemClickableLayout);

			holder = new ViewHolder();

			holder.iconImage = iconImage;
			holder.statusImage = statusImage;
			holder.alarmImage = alarmImage;
			holder.nameText = nameText;
			holder.descriptionText = descriptionText;
			holder.mainLayout = mainLayout;
			holder.totalLayout = totalLayout;
			holder.menuLayout = menuLayout;
			holder.menuImage = menuImage;
			holder.bottomLine = bottomLine;
			holder.clickableLayout = clickableLayout;

			view.setTag(holder);
		}
		else {

			holder = (ViewHolder)currentView.getTag();
		}

		// iconForum is non-null only for an AppItem that has an attached forum.
		final Element iconForum = getItemForum(data);
		Logger.ElementId info = getIconInfo(data);

		// If no id info is available, both ids become -1, which the lookups below treat as absent.
		int iconForumOwnerId = (info != null) ? info.ownerId : -1;
		int iconForumId = (info != null) ? info.id : -1;

		Element e = null;

		// Форум как ресурс
		Drawable iconImage = null;

		// A ForumItem takes its icon only from FolderIcons; the fallback chain below applies to
		// other items.
		if (data instanceof ForumItem) {
			iconImage = FolderIcons.getIcon((ForumItem)data);
		}
		else {

			// Если это значок приложения
			if (iconForumId == -3) {

			        iconImage = ResourceUtils.getDrawable("$user_image;" + "@drawable;vmg_empty;" + "vmg_main_menu_item_apps" + "*scale=1.5f");
			}
			else {

				// e is set only for an AppItem with non-negative ids. It also decides the text
				// color further down.
				if (iconForumOwnerId >= 0 && iconForumId >= 0 && data instanceof AppItem) {

					e = ContactInfoFactory.getElement(iconForumId, iconForumOwnerId);
				}
			}

			// The fallback order is: e if it has a non-empty icon path, then the attached forum,
			// then e even without a path. For example, if e has an empty path and there is no
			// attached forum, the third step uses Element.getIcon(e).
			if (iconImage == null) {

				// Форум для получения пути к значку службы
				Element f = e;

				if (f != null) {

					String s = f.getIconPath();

					if (s != null && s.length() > 0)	{

						iconImage = Element.getIcon(f);
					}
				}

				if (iconImage == null) {

					if (iconForum != null) {
						iconImage = Element.getIcon(iconForum);
					}
				}

				if (iconImage == null) {

					if (e != null) {
						iconImage = Element.getIcon(e);
					}
				}
			}
		}

		// Если изображение значка есть
		if (iconImage != null) {

			holder.iconImage.setImageDrawable(iconImage);
			holder.iconImage.setVisibility(View.VISIBLE);
			// The row object is set as the tag so iconClickListener can tell which row's icon was
			// tapped.
			holder.iconImage.setTag(data);

			holder.iconImage.setOnClickListener(iconClickListener);
		}
		else {

			// Пустое изображение-заполнитель
			holder.iconImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty"));
			// INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned with
			// other rows.
			holder.iconImage.setVisibility(View.INVISIBLE);
		}

		// Значок состояния
		if (AppFlags.isReducedMode()) {
			holder.statusImage.setVisibility(View.GONE);
		}
		else {

			// The status icon comes from the element found by the same ids that were used for the
			// icon.
			holder.statusImage.setImageDrawable(ForumIcons.getStatusIcon(ContactInfoFactory.getElement(iconForumId, iconForumOwnerId), false));
			holder.statusImage.setVisibility(View.VISIBLE);
			holder.statusImage.setTag(data);
			holder.statusImage.setOnClickListener(iconClickListener);
		}

		// Обработка анимационной иконки
		if (holder.alarmImage != null) {

			if (AppFlags.isReducedMode()) {
				holder.alarmImage.setVisibility(View.GONE);
			}
			else {

				// The alarm icon is shown when the element's alert count for type 3 is greater
				// than zero.
				boolean isAlarmImage = ContactInfoFactory.getElement(iconForumId, iconForumOwnerId).getAlertCount(3) > 0;

				if (isAlarmImage) {

					// A negative result from updateTarget leaves the alarm view as it is. A
					// positive result first replaces the drawable. Any result of 0 or more makes
					// the view visible and starts the alarm animation.
					int animationState = ViewAnimations.updateTarget(111, holder.alarmImage, true, "serviceInListAlarm", alarmTarget);

					if (animationState >= 0) {

						if (animationState > 0) {

							// The drawable spec asks for scale 3 and shifts the image by 3dp on
							// both axes, converted to pixels for this screen.
							final int alarmImageScale = 3;

							int shadowOffset = ViewUtils.dpToPx(3.0f, activity) ;

							holder.alarmImage.setImageDrawable(
								ResourceUtils.getDrawable(String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",
								alarmImageScale, shadowOffset, shadowOffset)));
						}

						holder.alarmImage.setVisibility(View.VISIBLE);

						BaseActivity.startAlarmAnimation(holder.alarmImage);
					}
				}
				else {

					// Сброс поворота анимационной иконки
					if (ViewAnimations.updateTarget(111, holder.alarmImage, false, "serviceInListAlarm", alarmTarget) == 0) {
						holder.alarmImage.setPivotX(0.0f);
						holder.alarmImage.setPivotY(0.0f);
						holder.alarmImage.setRotation(0.0f);
					}

					holder.alarmImage.setVisibility(View.GONE);
				}
			}
		}

		// In reduced mode the row object is passed, and since it is not an Element it always gets
		// the default color. Otherwise e is passed, which is null for ForumItem rows and so also
		// gives the default.
		String textColor = getTextColor(AppFlags.isReducedMode() ? data : e);

		if (holder.nameText != null)	{

			// If the title is missing it becomes an empty string, and the view is then made
			// INVISIBLE so it keeps its height.
			String text = StringUtils.orDefault(getItemTitle(data), "");

			ViewUtils.applyFont(holder.nameText, activity);
			ViewUtils.setTextSize(holder.nameText, DeviceScale.getTitleTextSize());

			holder.nameText.setSingleLine(true);
			holder.nameText.setEllipsize(TextUtils.TruncateAt.END);

			holder.nameText.setTextColor(Color.parseColor(textColor));
			holder.nameText.setText(text);

			holder.nameText.setVisibility((text.length() > 0) ? View.VISIBLE : View.INVISIBLE);
		}

		if (holder.descriptionText	!= null)	{

			String text = getItemDescription(data);

			ViewUtils.applyFont(holder.descriptionText, activity);
			ViewUtils.setTextSize(holder.descriptionText, DeviceScale.getSubtitleTextSize());

			holder.descriptionText.setSingleLine(true);
			holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);

			holder.descriptionText.setTextColor(Color.parseColor(textColor));
			holder.descriptionText.setText(text);

			holder.descriptionText.setVisibility((text.length() > 0) ? View.VISIBLE : View.INVISIBLE);
		}

		if (holder.mainLayout != null) {

			// The row object is set as the tag so the shared itemClickListener can tell which row
			// was tapped.
			holder.mainLayout.setTag(data);
			holder.mainLayout.setOnClickListener(itemClickListener);
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.totalLayout != null) {
			holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.menuLayout != null && holder.menuImage != null) {

			if (AppFlags.isReducedMode()) {
				holder.menuLayout.setVisibility(View.GONE);
			}
			else {

				// The menu button is visible only when a move listener was given, even though most
				// menu entries do not use it.
				holder.menuLayout.setVisibility(moveListener != null ? View.VISIBLE : View.GONE);

				holder.menuLayout.setTag(data);
				holder.menuImage.setTag(data);

				// A new listener is made on each bind. It captures this bind's position, which
				// decides whether the move entries appear, and reads the AppItem from the tag of
				// the tapped view.
				View.OnClickListener popupListener = new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (view == null) {
							return;
						}

						Object tag = view.getTag();

						if (tag == null || !(tag instanceof AppItem)) {
							return;
						}

						final AppItem appItem = (AppItem)tag;

						// The forum is looked up again from the item's ids when the menu opens. If
						// none is found, every entry that checks isForumAvailable is left out.
						final Element forum = findForum(appItem.ownerId, appItem.forumId);
						final boolean isForumAvailable = forum != null;

						final ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<PopupMenu.MenuItem2>();

						// Переместить выше

						if (moveListener != null && position > 0) {

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty",
								StringUtils.getString(R.string.action_move_application_up),
									new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// 0 tells the listener to move the item up.
										moveListener.onMove(appItem, 0);
									}
								}
							));
						}

						// Переместить ниже

						if (moveListener != null && position < getCount() - 1) {

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty",
								StringUtils.getString(R.string.action_move_application_down),
									new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// 1 tells the listener to move the item down.
										moveListener.onMove(appItem, 1);
									}
								}
							));
						}

						// Прочитать форум
						if (isForumAvailable && ElementCounter.getUnreadCount(forum) > 0) {

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty",
									StringUtils.getString(R.string.action_application_mark_forum_as_read),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											// The unread count is checked again on tap, because it
											// may have changed while the menu was open.
											if (isForumAvailable && ElementCounter.getUnreadCount(forum) > 0) {
												ElementCounter.markAllAsRead(forum);
											}
										}
									}));
						}

						// Удаление разрешено только для приложений
						boolean isRemoveAllowed = removeListener != null && data != null && data instanceof AppItem;

						// The applications entry (forum id -3) can never be removed.
						isRemoveAllowed = isRemoveAllowed && ((AppItem)data).forumId != -3; // Не для значка приложений

						if (isRemoveAllowed) {

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_context_menu_delete",
								StringUtils.getString(R.string.action_remove_application),
								new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											removeListener.onRemove(appItem, 0);
										}
									}
								));
						}

						// canOpen is checked both when the menu is built and again when the entry
						// is tapped.
						if (ForumAccess.canOpen(forum)) {

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_main_menu_item_apps_inverted",
								StringUtils.getString(R.string.action_application_open),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											if (ForumAccess.canOpen(forum))
												BaseActivity.openApplication(forum, activity);
										}
									}));
						}

						// Форум
						if (isForumAvailable && forum.hasForum()) {

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_forums_white",
									StringUtils.getString(R.string.action_application_forum),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											if (isForumAvailable) {
												BaseActivity.openForum(activity, forum);
											}
										}
									}));
						}

						// Файлы
						if (isForumAvailable && BaseActivity.hasCommonFiles(forum.getGroupType(), forum.getType()))
						{
							// Organizations get "community files" or "organization files"
							// depending on the app settings; every other type gets "department
							// files".
							String filesTitle = ElementTypes.isOrganization(forum.getType(), forum.getGroupType()) ?
									(AppSettings.isCommunityMode() || AppSettings.isPublicCommunityMode() ? "Файлы сообщества" : "Файлы организации") :
									"Файлы отдела";

							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
									filesTitle,
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											if (isForumAvailable && BaseActivity.hasCommonFiles(forum.getGroupType(), forum.getType()))
												BaseActivity.openFilesCatalog(activity, forum, 1, null, null);
										}
									}));
						}

						// Оценки
						if (isForumAvailable) {

							// The marks and info entries are both added whenever the forum was
							// found, with no further conditions.
							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_main_menu_item_marks_group",
									StringUtils.getString(R.string.action_application_marks),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											if (isForumAvailable) {
												BaseActivity.openMarkEntry(activity, forum, -1, false);
											}
										}
									}));

							// Инфо
							menuItems.add(new PopupMenu.MenuItem2(
								"@drawable;vmg_empty;vmg_context_menu_info",
								StringUtils.getString(R.string.action_application_info),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										if (isForumAvailable) {
											BaseActivity.openInfo(activity, forum);
										}
									}
								}));
						}

						// The popup's position and size come from the activity, not from the row
						// that was tapped.
						final Point point = activity.getPopupPosition();
						
						PopupMenu.show(menuItems, activity, view, point.x, point.y,
							activity.getPopupWidth(), activity.getPopupHeight(), false);
					}
				};

				holder.menuLayout.setOnClickListener(popupListener);
				holder.menuImage.setOnClickListener(popupListener);
			}
		}

		if (holder.mainLayout != null) {

			final ImageView menuImageRef = holder.menuImage;

			// A long press opens the same popup by simulating a tap on the menu image. Since
			// performClick only runs when listeners were set, nothing appears when the menu is
			// hidden and has no listener.
			holder.mainLayout.setOnLongClickListener
			(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						if (menuImageRef != null) {
							menuImageRef.performClick();
						}

						// Returning false reports the long press as not consumed.
						return false;
					}
				}
			);
		}

		// The last row hides its bottom divider.
		boolean isBottomLineVisible = position != getCount() - 1;

		if (holder.bottomLine != null) {

			// The divider starts after the icon column: icon width plus 1dp plus 10dp. For
			// example, a 48px icon at density 2 gives 48 + 2 + 20 = 70px.
			final int edgeOffset =
				ResourceUtils.getIconSize().width +
				ViewUtils.dpToPx(1.0f, activity) +
				ViewUtils.dpToPx(10.0f, activity);

			setLeftMargin(holder.bottomLine, edgeOffset);

			holder.bottomLine.setVisibility(isBottomLineVisible ? View.VISIBLE : View.GONE);
		}

		return view;
	}
}
