package app.data.publication;

import uk.co.dalnotra.reader.core.BearApplication;

public abstract class ScopedLiveData<D> extends a.o.b.a_2<D> {

    public PendingRunner registry;

    public D value;

    public ScopedLiveData(DatabaseManager m) {
        super(BearApplication.instance);
        // Shares the manager's pending runner, which this object joins and leaves through its
        // loaders set.
        this.registry = m.pendingRunner;
    }

    @Override
    public void a(D value) {
        if (!e) {
            // The value is cached even when not passed on, so f() can pass it on later.
            this.value = value;
            if (c_4) {
                super.a(value);
            }
        }
    }

    @Override
    public void e() {
        // Leaving the loaders set and dropping the cached value happen together; the value is
        // rebuilt on the next f().
        registry.loaders.remove(this);
        value = null;
    }


    @Override
    public void f() {
        if (value != null && !e) {
            this.a(value);
        }
        // Joins the loaders set after any cached value is passed on.
        registry.loaders.add(this);
        boolean dispatched = f;
        f=false;
        g_3 |= dispatched;
        if (dispatched || value == null) {
            d();
        }
    }
}
