/*
 * Picks, for each phase of copying an object, how each kind of member is carried from a source to
 * a destination. Callers reach a CopyStrategy through one of the static getters and ask it for the
 * CopyMethod for a member kind: peculiar, identity, full, borrowed or borrowedFinal. The
 * CopyMethod then does the assign, clone or copy work on one source/destination pair, passing the
 * real work to CopyUtil and to the values' own methods. Both classes have private constructors, so
 * the only strategies and methods are the singletons declared in this file. Only identity sees the
 * CopyContext, so only it can change its answer per call, here on the undo flag.
 */
package app.collation;

/**
 * Abstract base with four phase predicates that all default to false. The newInstance, setDstCopy,
 * copy and dispose strategies each override exactly one of them to true; preCopyStrategy and
 * sharedStrategy keep all four false.
 */
public abstract class CopyStrategy {


    private CopyStrategy() {
        // ensure that only this class can extend
    }

    public boolean isNewInstance() {
        return false;
    }

    public boolean isSetDstCopy() {
        return false;
    }

    public boolean isCopy() {
        return false;
    }

    public boolean isDispose() {
        return false;
    }

    /**
     * Each selector returns one of the shared CopyMethod singletons for its member kind and never
     * builds a new object, so a returned method can be compared by reference.
     */
    public abstract CopyMethod peculiar();

    public abstract CopyMethod borrowedFinal();

    /**
     * The one selector given the context, so it alone can answer differently per call. Three
     * strategies branch here on si.isUndo().
     */
    public abstract CopyMethod identity(CopyContext si);

    public abstract CopyMethod full();

    public abstract CopyMethod borrowed();

    //----------------------------------------------------------------------
    // Static definitions
    //----------------------------------------------------------------------

    public static CopyStrategy getNewInstanceMethodStrategy() {
        // Returns the same instance on every call. The strategies have no fields, so one instance
        // serves every caller.
        return newInstanceStrategy;
    }

    public static CopyStrategy getPreCopyMethodStrategy() {
        return preCopyStrategy;
    }

    public static CopyStrategy getSetDstCopyMethodStrategy() {
        return setDstCopyStrategy;
    }

    public static CopyStrategy getCopyMethodStrategy() {
        return copyStrategy;
    }

    public static CopyStrategy getDisposeMethodStrategy() {
        return disposeStrategy;
    }

    /**
     * Strategy flagged by isNewInstance. Full members are preallocated from the source instead of
     * being filled, and borrowed members are left alone. Identity members are preallocated only
     * during undo; otherwise they are linked through setDstCopy. Borrowed final members are
     * rejected through unsupported.
     */
    private static CopyStrategy newInstanceStrategy = new CopyStrategy() {

        public boolean isNewInstance() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.setDstCopy;
        }

        // Worked case: with isUndo() true this returns preallocate, so a context-instance member
        // is disposed and recreated from its source. With isUndo() false it returns setDstCopy,
        // which keeps the existing destination.
        public CopyMethod identity(CopyContext si) {
            return si.isUndo() ? CopyMethod.preallocate : CopyMethod.setDstCopy;
        }

        public CopyMethod full() {
            return CopyMethod.preallocate;
        }

        public CopyMethod borrowed() {
            return CopyMethod.noOp;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.unsupported;
        }
    };

    /**
     * Same member mapping as newInstanceStrategy, but none of the phase predicates is overridden.
     * A caller checking isNewInstance() therefore sees false here although the copy rules are
     * identical.
     */
    private static CopyStrategy preCopyStrategy = new CopyStrategy() {

        public CopyMethod peculiar() {
            return CopyMethod.setDstCopy;
        }

        public CopyMethod identity(CopyContext si) {
            return si.isUndo() ? CopyMethod.preallocate : CopyMethod.setDstCopy;
        }

        public CopyMethod full() {
            return CopyMethod.preallocate;
        }

        public CopyMethod borrowed() {
            return CopyMethod.noOp;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.unsupported;
        }
    };

    /**
     * Strategy flagged by isSetDstCopy. Identity, full and peculiar members all use setDstCopy,
     * ignoring the context, so destination slots are kept and only links are recorded. Borrowed
     * members use borrowedSetDst, which also lets clients and their arrays pass through.
     */
    private static CopyStrategy setDstCopyStrategy = new CopyStrategy() {

        public boolean isSetDstCopy() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.setDstCopy;
        }

        public CopyMethod identity(CopyContext si) {
            return CopyMethod.setDstCopy;
        }

        public CopyMethod full() {
            return CopyMethod.setDstCopy;
        }

        public CopyMethod borrowed() {
            return CopyMethod.borrowedSetDst;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.unsupported;
        }
    };

    /**
     * Strategy flagged by isCopy. Full members get a deep copy, and identity members get one only
     * during undo; otherwise identity members keep their destination through setDstCopy. Borrowed
     * members are resolved with getDstCopy, which shallow-copies or looks up the destination copy
     * of each source.
     */
    private static CopyStrategy copyStrategy = new CopyStrategy() {

        public boolean isCopy() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.setDstCopy;
        }

        public CopyMethod identity(CopyContext si) {
            // Worked case: during undo an identity CopyValue with non-null src and dst goes
            // through deepCopy and receives dst.copy(src, si). Outside undo it goes through
            // setDstCopy and is returned untouched.
            return si.isUndo() ? CopyMethod.deepCopy : CopyMethod.setDstCopy;
        }

        public CopyMethod full() {
            return CopyMethod.deepCopy;
        }

        public CopyMethod borrowed() {
            return CopyMethod.getDstCopy;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.unsupported;
        }
    };

    /**
     * Every non-final selector returns directCopy, so destinations end up sharing the source
     * objects instead of copies. Borrowed final members are left as noOp, as in disposeStrategy.
     */
    private static CopyStrategy sharedStrategy = new CopyStrategy() {

        public CopyMethod peculiar() {
            return CopyMethod.directCopy;
        }

        public CopyMethod identity(CopyContext si) {
            return CopyMethod.directCopy;
        }

        public CopyMethod full() {
            return CopyMethod.directCopy;
        }

        public CopyMethod borrowed() {
            return CopyMethod.directCopy;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.noOp;
        }
    };

    /**
     * Strategy flagged by isDispose. Identity and full members are released through dispose.
     * Peculiar, borrowed and borrowed final members get noOp, so this strategy never disposes
     * those destinations.
     */
    private static CopyStrategy disposeStrategy = new CopyStrategy() {

        public boolean isDispose() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.noOp;
        }

        public CopyMethod identity(CopyContext si) {
            return CopyMethod.dispose;
        }

        public CopyMethod full() {
            return CopyMethod.dispose;
        }

        public CopyMethod borrowed() {
            return CopyMethod.noOp;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.noOp;
        }
    };


    //----------------------------------------------------------------------
    // CopyMethod
    //----------------------------------------------------------------------
    public abstract static class CopyMethod {

        /**
         * Set once by the constructor. It decides the default assign and int[] clone: true yields
         * the source value, false keeps the destination value. Only deepCopy and directCopy pass
         * true.
         */
        private final boolean keepSource;

        /**
         * Default for scalars and plain objects: picks one of the two values and the caller stores
         * the result back. For example, assign(3, 7, si) gives 3 under deepCopy and 7 under
         * preallocate, setDstCopy or noOp.
         */
        public Object assign(Object src, Object dst, CopyContext si) {
            return keepSource ? src : dst;
        }

        public boolean assign(boolean src, boolean dst, CopyContext si) {
            return keepSource ? src : dst;
        }

        public short assign(short src, short dst, CopyContext si) {
            return keepSource ? src : dst;
        }

        public int assign(int src, int dst, CopyContext si) {
            return keepSource ? src : dst;
        }

        public double assign(double src, double dst, CopyContext si) {
            return keepSource ? src : dst;
        }

        /**
         * When keeping the source, the array goes through CopyUtil.clone rather than being
         * returned as is. directCopy overrides this to return src itself.
         */
        public int[] clone(int[] src, int[] dst, CopyContext si) {
            return keepSource ? CopyUtil.clone(src) : dst;
        }

        /**
         * The clone overloads return the value the caller must store in the destination slot. That
         * value may be dst unchanged, a new object, or src itself, depending on the method.
         */
        public abstract CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si);

        public abstract ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si);

        public abstract CopyClient clone(CopyClient src, CopyClient dst, CopyContext si);

        public abstract CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si);

        public abstract CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si);

        public abstract ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si);

        public abstract CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si);

        public abstract CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si);

        public abstract CopyValue clone(CopyValue src, CopyValue dst, CopyContext si);

        public abstract BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si);

        /**
         * The copy overloads work on an existing destination in place and return nothing, so
         * unlike clone they cannot replace a null destination.
         */
        public abstract void copy(CopyValue src, CopyValue dst, CopyContext si);

        public abstract void copy(BorrowedValue src, BorrowedValue dst, CopyContext si);

        /**
         * Base behaviour for context instances is to do nothing. Methods that need content copying
         * or disposal override it.
         */
        public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {}

        /**
         * Base behaviour for handles records dst as the destination copy of src, and a null src is
         * skipped. deepCopy builds on this through super.copy, while directCopy, borrowedSetDst
         * and noOp override it with an empty body.
         */
        public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
            if (src != null)
                src.setDstCopy(dst, si);
        }

        /**
         * Private, so the singletons nested below are the only CopyMethod instances.
         */
        private CopyMethod(boolean keepSource) {
            this.keepSource = keepSource;
        }

        //----------------------------------------------------------------------
        // PreCopy
        //----------------------------------------------------------------------
        static final CopyMethod preallocate = new CopyMethod(false) {

            // preallocate prepares destinations without filling their contents. Plain targets and
            // arrays of targets or context instances come back as dst, while single context
            // instances and handles are disposed and replaced by a new instance made from the
            // source.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                return dst;
            }

            // The old dst is disposed before the new instance is built, and the new one is
            // returned. The caller must store the result, or the slot keeps the disposed object.
            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return CopyUtil.newInstance(src, si);
            }

            // Clients may only be handled by methods meant for borrowed members. This throws for
            // every input, null included.
            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return (CopyHandle) CopyUtil.newInstance(src, si);
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                return dsts;
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            // Three cases. With dst null, a new deep instance of src is made, or null if src is
            // null too. With src null, dst is cleared and kept. Otherwise dst is preallocated in
            // place from src. For example, a null dst and a non-null src yield a new object that
            // the caller must store.
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                if (dst == null)
                    dst = src != null ? (CopyValue)src.deepNewInstance(si) : null;
                else if (src == null)
                    dst.clear();
                else
                    dst.preallocateForCopy(src, si);
                return dst;
            }

            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                // A borrowed value follows exactly the CopyValue path; the cast back assumes the
                // result is a BorrowedValue.
                return (BorrowedValue)clone((CopyValue)src, (CopyValue)dst, si);
            }

            // In-place form of the clone above. A non-null src requires a non-null dst, since
            // nothing can be created here. A null src clears dst when dst exists.
            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
                if (src != null)
                    dst.preallocateForCopy(src, si);
                else if (dst != null)
                    dst.clear();
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                copy((CopyValue)src, (CopyValue)dst, si);
            }
        };
        //----------------------------------------------------------------------
        // SetDstCopy
        //----------------------------------------------------------------------
        static final CopyMethod setDstCopy = new CopyMethod(false) {

            // setDstCopy keeps every destination slot as it is. It only records links from handles
            // and borrowed values to their destination counterparts, and it throws for clients and
            // for client or handle arrays.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                return dst;
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                return dst;
            }

            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            // The link is made through CopyUtil, and dst itself is returned unchanged.
            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                CopyUtil.setDstCopy(src, dst, si);
                return dst;
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                return dsts;
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            // CopyValues are neither copied nor linked here; only the BorrowedValue overload
            // records a link.
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                return dst;
            }

            // Links src to dst directly on the value, and a null src is skipped. dst is returned
            // unchanged even when it is null.
            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                if (src != null)
                    src.setDstCopy(dst, si);
                return dst;
            }

            // Left empty, so an in-place copy of a CopyValue under this method changes nothing.
            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                if (src != null)
                    src.setDstCopy(dst, si);
            }
        };
        //----------------------------------------------------------------------
        // DeepCopy
        //----------------------------------------------------------------------
        static final CopyMethod deepCopy = new CopyMethod(true) {

            // deepCopy replaces destinations with full copies of the source. With keepSource true,
            // scalars take the source value and int arrays get a copy. For a plain target the old
            // dst is disposed before the clone of src is returned.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return CopyUtil.clone(src, si);
            }

            // Copies src into the existing dst and returns dst. If dst is null nothing is cloned
            // and null is returned.
            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                if (dst != null)
                    dst.copy(src, si);
                return dst;
            }

            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            // Handles are passed to CopyUtil, which makes the clone and disposes the old
            // destination.
            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                return CopyUtil.makeCloneAndDispose(src, dst, si);
            }

            // Arrays go through CopyUtil.cloneAndDispose; the context-instance overload casts its
            // result back to the array type.
            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                return CopyUtil.cloneAndDispose(srcs, dsts, si);
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                return (ContextInstance[])CopyUtil.cloneAndDispose(srcs, dsts, si);
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            // With dst null, src.clone(si) becomes the new destination, or null if src is null.
            // With src null, dst is cleared. Otherwise dst.copy(src, si) fills dst in place. For
            // example, a null dst and a non-null src give a new object that the caller must store.
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                if (dst == null)
                    dst = src != null ? (CopyValue)src.clone(si) : null;
                else if (src == null)
                    dst.clear();
                else
                    dst.copy(src, si);
                return dst;
            }

            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                return (BorrowedValue)clone((CopyValue)src, (CopyValue)dst, si);
            }

            // A non-null src requires a non-null dst. A null src clears any existing dst.
            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
                if (src != null)
                    dst.copy(src, si);
                else if (dst != null)
                    dst.clear();
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                copy((CopyValue)src, (CopyValue)dst, si);
            }

            // super.copy is the empty base version for context instances, so the work here is
            // copying into dst, or clearing dst when src is null. A non-null src needs a non-null
            // dst.
            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
                super.copy(src, dst, si);
                if (src != null)
                    dst.copy(src, si);
                else if (dst != null)
                    dst.clear();
            }

            // super.copy first records dst as the destination copy of src, then dst.copy fills the
            // contents. The link therefore exists before the contents are copied. A null src
            // clears dst instead.
            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
                super.copy(src, dst, si);
                if (src != null)
                    dst.copy(src, si);
                else if (dst != null)
                    dst.clear();
            }
        };

        //----------------------------------------------------------------------
        // BorrowedLateCopy
        //----------------------------------------------------------------------
        static final CopyMethod getDstCopy = new CopyMethod(false) {

            // getDstCopy is for borrowed members. Clients and handles are replaced by what
            // CopyUtil.getDstCopy resolves for the source, arrays of them are shallow-cloned, and
            // CopyValues are shallow-copied. Scalar assigns, int arrays, plain targets and context
            // instances all throw here.
            public Object assign(Object src, Object dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public boolean assign(boolean src, boolean dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public short assign(short src, short dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public int assign(int src, int dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public double assign(double src, double dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public int[] clone(int[] src, int[] dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            // The destination passed in is ignored; the slot receives whatever is resolved for
            // src.
            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                return CopyUtil.getDstCopy(src, si);
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                return (CopyHandle)CopyUtil.getDstCopy(src, si);
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                return CopyUtil.shallowClone(srcs, si);
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                return (CopyHandle[])CopyUtil.shallowClone(srcs, si);
            }

            // Same three cases as deepCopy, but shallow. A null dst becomes src.shallowClone(si),
            // a null src clears dst, and otherwise dst.shallowCopy(src, si) runs.
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                if (dst == null)
                    dst = src != null ? (CopyValue)src.shallowClone(si) : null;
                else if (src == null)
                    dst.clear();
                else
                    dst.shallowCopy(src, si);
                return dst;
            }

            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                return (BorrowedValue)clone((CopyValue)src, (CopyValue)dst, si);
            }

            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
                if (src != null)
                    dst.shallowCopy(src, si);
                else if (dst != null)
                    dst.clear();
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                copy((CopyValue)src, (CopyValue)dst, si);
            }

            // In-place copies of context instances and handles throw, although cloning a handle
            // under this method works.
            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }
        };

        //----------------------------------------------------------------------
        // SharedCopy
        //----------------------------------------------------------------------
        static final CopyMethod directCopy = new CopyMethod(true) {

            // directCopy shares instead of copying. The int array is returned as is, so source and
            // destination alias the same array afterwards.
            public int[] clone(int[] src, int[] dst, CopyContext si) {
                return src;
            }

            // The old dst is disposed first, then src itself goes into the slot, so later changes
            // through either side are shared.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return src;
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return src;
            }

            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return src;
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return src;
            }

            // The whole old destination array is disposed through CopyUtil, then the source array
            // reference is returned.
            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return srcs;
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return srcs;
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return srcs;
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return srcs;
            }

            // With dst null, dst simply becomes src, an alias and not a copy. With src null, dst
            // is cleared. Otherwise dst.directCopy(src, si) runs in place.
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                if (dst == null)
                    dst = src;
                else if (src == null)
                    dst.clear();
                else
                    dst.directCopy(src, si);
                return dst;
            }

            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                return (BorrowedValue)clone((CopyValue)src, (CopyValue)dst, si);
            }

            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
                if (src != null)
                    dst.directCopy(src, si);
                else if (dst != null)
                    dst.clear();
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                copy((CopyValue)src, (CopyValue)dst, si);
            }

            // Empty overrides, so a shared copy of a context instance or handle neither copies nor
            // records a link, unlike the base handle copy.
            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
            }

            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
            }
        };
        //----------------------------------------------------------------------
        // BorrowedCopy
        //----------------------------------------------------------------------
        static final CopyMethod borrowedSetDst = new CopyMethod(false) {

            // borrowedSetDst returns every destination unchanged, except that borrowed values are
            // linked through CopyUtil.setDstCopy. Unlike setDstCopy, it lets clients and client or
            // handle arrays pass through instead of throwing, and it does not link handles.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                return dst;
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                return dst;
            }

            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                return dst;
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                return dst;
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                return dsts;
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                return dst;
            }

            // The link is recorded first and dst is returned as it was.
            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                CopyUtil.setDstCopy(src, dst, si);
                return dst;
            }

            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                CopyUtil.setDstCopy(src, dst, si);
            }

            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
            }

            // Overrides the base so that handles are not linked here.
            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
            }
        };
        //----------------------------------------------------------------------
        // BorrowedNoOp
        //----------------------------------------------------------------------
        static final CopyMethod noOp = new CopyMethod(false) {

            // noOp returns every destination unchanged and every copy does nothing. assign and
            // int[] clone are inherited with keepSource false, so they also return dst; for
            // example assign(3, 7, si) is 7.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                return dst;
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                return dst;
            }

            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                return dst;
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                return dst;
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                return dsts;
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                return dsts;
            }
            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                return dsts;
            }
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                return dst;
            }
            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                return dst;
            }
            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
            }
            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
            }
            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
            }
            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
            }
        };
        //----------------------------------------------------------------------
        // BorrowedLateCopy
        //----------------------------------------------------------------------
        static final CopyMethod unsupported = new CopyMethod(false) {

            // unsupported throws on every clone and on CopyValue and BorrowedValue copies.
            // Inherited assign and int[] clone return dst, and a context-instance copy does
            // nothing.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                throw new UnsupportedOperationException();
            }

            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
            }

            // Links src to dst only if src has no destination copy yet, so the first link made is
            // never overwritten. A null src is skipped.
            public void copy(CopyClient src, CopyClient dst, CopyContext si) {
                if (src != null && !src.hasDstCopy(si))
                    src.setDstCopy(dst, si);
            }

            // The handle is cast and routed to the client overload above, so handles follow the
            // same first-link-wins rule.
            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
                copy((CopyClient)src, (CopyClient)dst, si);
            }
        };
        //----------------------------------------------------------------------
        // Dispose
        //----------------------------------------------------------------------
        static final CopyMethod dispose = new CopyMethod(false) {

            // dispose releases each destination through CopyUtil.dispose and returns the same dst
            // reference. The slot keeps pointing at the disposed object, and the source is never
            // read.
            public CopyTarget clone(CopyTarget src, CopyTarget dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return dst;
            }

            public ContextInstance clone(ContextInstance src, ContextInstance dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return dst;
            }

            // Clients and client arrays are returned without disposal, unlike every other member
            // kind under this method.
            public CopyClient clone(CopyClient src, CopyClient dst, CopyContext si) {
                return dst;
            }

            public CopyHandle clone(CopyHandle src, CopyHandle dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return dst;
            }

            public CopyTarget[] clone(CopyTarget[] srcs, CopyTarget[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return dsts;
            }

            public ContextInstance[] clone(ContextInstance[] srcs, ContextInstance[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return dsts;
            }

            public CopyClient[] clone(CopyClient[] srcs, CopyClient[] dsts, CopyContext si) {
                return dsts;
            }

            public CopyHandle[] clone(CopyHandle[] srcs, CopyHandle[] dsts, CopyContext si) {
                CopyUtil.dispose(dsts, si);
                return dsts;
            }

            // Both value kinds are disposed and the same reference is returned; the BorrowedValue
            // overload does the same.
            public CopyValue clone(CopyValue src, CopyValue dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return dst;
            }

            public BorrowedValue clone(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
                return dst;
            }

            // The in-place forms dispose dst in the same way, so copy and clone have the same
            // effect under this method.
            public void copy(CopyValue src, CopyValue dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
            }

            public void copy(BorrowedValue src, BorrowedValue dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
            }

            // Context instances and handles are disposed on copy as well, replacing the base no-op
            // and the base handle link.
            public void copy(ContextInstance src, ContextInstance dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
            }

            public void copy(CopyHandle src, CopyHandle dst, CopyContext si) {
                CopyUtil.dispose(dst, si);
            }
        };
    }
}
