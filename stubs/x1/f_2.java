// Stand-in for datatransport's SQLite event store: the event database, its wall clock (j) and the contexts with pending events.
package x1;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class f_2 {
    public final storage.EventDatabase database;
    public final shared.CaseAction j;
    public final List<q1.i_2> activeContexts = new ArrayList<>();

    public f_2(storage.EventDatabase database, shared.CaseAction j) {
        this.database = database;
        this.j = j;
    }

    public SQLiteDatabase a() {
        return database.getWritableDatabase();
    }

    // Runs a query against this store and returns its result.
    public Object c(t3.j_2 query) {
        return query.a(this);
    }
}
