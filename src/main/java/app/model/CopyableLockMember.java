/*
 * Sends each copy and dispose hook through dispatchStrategy with a CopyStrategy that names the
 * step. The hooks are final, so subclasses change behaviour only by overriding dispatchStrategy or
 * newInstanceBase. The base dispatch forwards copy, partial set-destination and dispose steps to
 * LockGroupMember, and does nothing for a strategy that reports none of these.
 */
package app.model;

import app.collation.ContextInstance;
import app.collation.CopyClient;
import app.collation.CopyContext;
import app.collation.CopyStrategy;
import app.collation.CopyTarget;

public class CopyableLockMember extends LockGroupMember
{
   public CopyableLockMember() { super(); }

   protected CopyableLockMember(final CopyableLockMember src, CopyContext copyInfo)
   {
      super(src, copyInfo);
   }

   /**
    * Creates the copy and passes it through the new-instance strategy
    */
   @Override
   protected final ContextInstance sharedNewInstance(CopyContext copyInfo)
   {
      CopyableLockMember dst = (CopyableLockMember) newInstanceBase(copyInfo);
      dst.dispatchStrategy(this, copyInfo, CopyStrategy.getNewInstanceMethodStrategy());

      return dst;
   }

   protected ContextInstance newInstanceBase(CopyContext copyInfo) {return super.sharedNewInstance(copyInfo);}

   /**
    * Gives back the memory the member keeps spare in its lists; the base keeps none
    */
   public void shrink()
   {
   }

   @Override
   protected final void setDstCopy(CopyClient srcCopy, CopyContext copyInfo, boolean partial)
   {
      // For a partial copy from a known source, the source's dispatchStrategy decides, with this
      // object as the destination.
      if (partial && srcCopy != null) ((CopyableLockMember) srcCopy).dispatchStrategy(this, copyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
      else super.setDstCopy(srcCopy, copyInfo, partial);
   }

   /**
    * Lets the source run the destination's inherited setDstCopy directly, skipping the final
    * override so the call does not dispatch again.
    */
   private void superSetDstCopy(CopyClient src, CopyContext copyInfo, boolean partial)
   {
      super.setDstCopy(src, copyInfo, partial);
   }

   @Override
   protected final void preCopy(CopyTarget dst, CopyContext copyInfo)
   {
      dispatchStrategy(dst, copyInfo, CopyStrategy.getPreCopyMethodStrategy());
   }

   @Override
   protected final void sharedCopy(CopyTarget dst, CopyContext copyInfo)
   {
      dispatchStrategy(dst, copyInfo, CopyStrategy.getCopyMethodStrategy());
   }

   @Override
   protected final void dispose()
   {
      CopyContext copyInfo = CopyContext.getCopyInfo();
      dispatchStrategy(this, copyInfo, CopyStrategy.getDisposeMethodStrategy());

      // Gives back the context obtained from getCopyInfo once the dispose step has run.
      copyInfo.release();
   }

   protected void dispatchStrategy(CopyTarget dst, CopyContext copyInfo, CopyStrategy strategy)
   {
      // dst must be a CopyableLockMember, or the cast throws ClassCastException.
      CopyableLockMember other = (CopyableLockMember)dst;
      if (strategy.isCopy()) super.sharedCopy(dst, copyInfo);
      else if (strategy.isSetDstCopy()) other.superSetDstCopy(this, copyInfo, true);
      else if (strategy.isDispose()) super.dispose();
   }

}
