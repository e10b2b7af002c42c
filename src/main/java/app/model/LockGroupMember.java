/*
 * Links a model object to a shared EngineContext that acts as the lock for every member of its
 * group; lock calls go to whichever group the member holds at that moment.
 */
package app.model;

import app.collation.CopyContext;
import app.collation.CopyUtil;
import app.collation.EngineContext;
import app.collation.GroupMember;
import app.collation.GroupParticipant;
import app.collation.HintedObject;

/**
 * объект модели, входящий в группу локов
 */

public class LockGroupMember extends HintedObject implements GroupMember, GroupParticipant
{
   private EngineContext   group;

   public LockGroupMember()
   {
      super();
      EngineContext.Trial.checkTrial();
   }

   protected LockGroupMember(final LockGroupMember src, CopyContext copyInfo)
   {
      super(src, copyInfo);

      // The copy joins the copy of the source group recorded in copyInfo, or stays ungrouped if
      // none exists.
      EngineContext dstGroup = (EngineContext) CopyUtil.getDstCopy(src.group, copyInfo);
      if (dstGroup != null) joinGroup(dstGroup);
   }

   public EngineContext getGroup()
   {
      return group;
   }

   /**
    * GET LOCK для всей группы; повторяется, если группа сменилась во время захвата
    */

   public void getLock()
   {
      do
      {
         EngineContext lock = getGroup();
         
         lock.getLock();
         // The group may have changed while waiting; then the lock taken belongs to the old group,
         // so it is released and the loop retries with the new one.
         if (lock == getGroup()) return;
            
         lock.releaseLock();
      }
      while (true);
   }
   public boolean hasLock() { return getGroup().hasLock(); }

   public void joinGroup(EngineContext locks)
   {
      // A null argument puts the member into a new group of its own.
      if (locks==null)locks=new EngineContext();
      locks.getLock(); locks.add(this); locks.releaseLock();
   }

   public void quitGroup() { group.remove(this); }

   public void releaseLock() { getGroup().releaseLock(); }

   public void rewindLock(int restack)
   {
      do
	   {
	      EngineContext lock = getGroup();
         
	      lock.rewindLock(restack);
         if (lock == getGroup()) return;

         lock.unwindLock();
	   }
      while (true);
   }

   public void setGroup(EngineContext locks) { group = locks; }

   public int unwindLock() { return getGroup().unwindLock(); }
}
