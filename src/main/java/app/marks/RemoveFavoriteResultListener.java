/*
 * Carries out the favorite removal once the confirmation dialog reports state 2, and ignores any
 * other state. When the stored mark has a usable id, the mark is removed through AlarmScheduler.
 * Otherwise the message's favorite state is set to 0 and any mark for it in the "msgs_with_user"
 * scope is cleared.
 */
package app.marks;

import util.Logger;
import model.ContactInfoFactory;
import model.Element;
import app.data.AlarmScheduler;
import app.data.MessageRepository;
import ru.talvovan.app_288000042592.utils.DialogConfig;

class RemoveFavoriteResultListener implements DialogConfig.ConfirmListener{
    final RemoveFavoriteClickListener clickListener;

    RemoveFavoriteResultListener(RemoveFavoriteClickListener cls) {
        this.clickListener=cls;
    }

    @Override
    public void onResult(DialogConfig cfg, int state) {

        if (state!= 2) return;

        // Unlike the menu, this test does not require an active or flagged mark; a positive
        // ownerId or id is enough to choose removeMark.
        if (clickListener.markInfo!=null && clickListener.markInfo.elementId!=null && (clickListener.markInfo.elementId.ownerId>0 || clickListener.markInfo.elementId.id>0)){
            try{
                // The fragment's userId is looked up as element type 2, and any failure in the
                // lookup or the removal is logged rather than passed on.
                Element elementInfo= ContactInfoFactory.getElement(clickListener.menuListener.fragment.userId, 2);
                AlarmScheduler.removeMark(elementInfo, clickListener.markInfo.elementId.ownerId, clickListener.markInfo.elementId.id,
                                          clickListener.messageRef.first, clickListener.messageRef.second, "msgs_with_user");
            }catch(Exception e){
                Logger.logException(e);
                Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
            }
        }else{
            // Without a message reference there is nothing to reset, so the dialog result is
            // dropped.
            if(clickListener.messageRef==null) return;

            MessageRepository.setMarkState(MessageRepository.FAVORITE_KIND, clickListener.messageRef.first, clickListener.messageRef.second, 0);
            AlarmScheduler.clearMark(clickListener.messageRef.first, clickListener.messageRef.second, "msgs_with_user");
        }
    }
}
