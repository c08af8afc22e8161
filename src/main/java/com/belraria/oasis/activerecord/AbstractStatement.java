/*
 * Builds SQL find statements for single active record classes, slices of them, and chains of joins
 * between them. SqlRecord selects every column of one class view under an alias. SqlSlice wraps a
 * SqlRecord, shares its statement object and selects only id plus chosen fields. AbstractJoin
 * links an outer statement, itself possibly a join, to an inner row through a relationship. On
 * first use it walks the outer chain to its first row, and JoinData then appends each inner row as
 * INNER JOIN clauses, collecting rows and params in FROM order; the resulting text is cached until
 * resetQuery, under one lock.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract definition of classes used internally to join
 * a set of joins relationship together in a statement. A row
 * correspond to a table used in a join. This table can be the full table
 * or an instance of a 'select distinct'. I call it a slice.
 */
abstract class AbstractStatement {

    /**
     * Implemented by rows and joins so that a join can ask its outer statement which database to
     * use.
     */
    static interface SqlDatabase {

        public Database getDatabase();

        public Database checkDatabase();
    }

    /**
     * One table taking part in a join: JoinData uses its class ref to find relationships, its
     * alias to name it, its params to bind them in FROM order, and checkClass before accepting it.
     */
    static interface SqlRow extends SqlDatabase {

        public ActiveClassRef<ActiveRecordBase> getClassRef();

        public StatementBuilder appendInnerFromStatement(StatementBuilder from) throws ActiveRecordException;

        public String getAlias();

        public Object[] getParams();

        void checkClass(StatementBuilder sb) throws ActiveRecordException;
    }

    abstract static class SqlBase<T extends ActiveRow> extends SqlFindStatement.Full<T> implements SqlFind<T>, SqlRow {
    }

    static class SqlRecord<T extends ActiveRecordBase> extends SqlFindStatement.Full<T> implements SqlFind<T>, SqlRow {

        /**
         * Source of the view name, the database and the class-info existence check.
         */
        ActiveClassRef<T> classRef;
        /**
         * When null, a join gives this row a generated alias of the form J<n> instead.
         */
        String alias;

        @Override
        public Database getDatabase() {
            return classRef.getDatabase();
        }

        @Override
        public Database checkDatabase() {
            return classRef.checkDatabase();
        }

        SqlRecord(ActiveClassRef<T> classRef, String alias) {
            this.classRef = classRef;
            this.alias = alias;
            // The statement starts as a select of all columns from the class view under the alias;
            // slices built on this record reuse this same statement object.
            this.sqlStatement = new SqlStatement.SelectAllFromWhere(StatementBuilder.from(classRef.getInfo().getViewName(), alias));
        }

        public Class<T> getType() {
            return classRef.getType();
        }

        @Override
        public SqlFind<ActiveRecordSlice> slices(Object... slices) {
            // The double cast through the raw type lets a record of any class serve as the base of
            // an untyped slice.
            return new SqlSlice((SqlRecord<ActiveRecordBase>)(SqlRecord)this, slices);
        }

        @Override
        public ActiveClassRef<ActiveRecordBase> getClassRef() {
            return (ActiveClassRef<ActiveRecordBase>)(ActiveClassRef<?>)this.classRef;
        }

        @Override
        public String getAlias() {
            return this.alias;
        }

        /**
         * Writes only the FROM part, so SqlSlice can put its own column list in front of it.
         */
        StatementBuilder appendFromStatement(StatementBuilder sb) throws ActiveRecordException {
            this.sqlStatement.appendFromStatement(sb.sb);
            return sb;
        }

        @Override
        StatementBuilder appendBaseStatement(StatementBuilder sb) throws ActiveRecordException {
            // Checked before this method writes anything, so a class with no database data fails
            // without adding partial text to sb.
            checkClass(sb);
            this.sqlStatement.appendSelectStatement(sb.sb);
            appendFromStatement(sb);
            return sb;
        }

        public void checkClass(StatementBuilder sb) throws ActiveRecordException {
            // The builder must be a SqlBuilder; its session decides which database class info is
            // looked up.
            DatabaseClassInfo dbClassInfo = this.classRef.getDatabaseInfo(((SqlBuilder)sb).session);
            if ( !dbClassInfo.exists() ) {
                // The same NO_DATA_ERR combination that JoinData.append throws when class info is
                // not generated.
                throw new ActiveRecordException(ActiveRecordException.NO_DATA_ERR | ActiveRecordException.NO_ERROR_FLAG_ERR, "no data");
            }
        }

        @Override
        public StatementBuilder appendInnerFromStatement(StatementBuilder from) throws ActiveRecordException {
            return this.sqlStatement.appendInnerFromStatement(from);
        }

        @Override
        StatementBuilder appendStatementAsFrom(StatementBuilder sb) throws ActiveRecordException {
            checkClass(sb);
            this.sqlStatement.appendStatementAsFrom(sb.sb);
            return sb;
        }

        @Override
        void appendClasses(List<ClassRefBase> list) {
            // Adds only its own class ref; joins collect the refs of both sides through this
            // method.
            list.add(this.classRef);
        }

        @Override
        SqlFind<T> getReferenceStatement() {
            return this;
        }

    }

    /**
     * Represented a slice of active record data. The result of this select
     * statement is an active record slice object that contains only id field and the given
     * text/varchar field requested.
     */
    static class SqlSlice extends SqlFindStatement.Full<ActiveRecordSlice> implements SqlFind<ActiveRecordSlice>, SqlRow {

        /**
         * Record whose class, alias, params and FROM clause the slice uses; its sqlStatement is
         * the same object as this slice's.
         */
        SqlRecord<ActiveRecordBase> allRecord;
        /**
         * Field selectors handed to StatementBuilder for the column list; joins also read them
         * when this slice is one of their rows.
         */
        Object[] slices;

        public SqlSlice( SqlRecord<ActiveRecordBase> allRecord, Object... slices ) {
            this.allRecord = allRecord;
            this.slices = slices;
            // The slice and its record share one statement object, so changes made to it through
            // either are seen by both.
            this.sqlStatement = allRecord.sqlStatement;
        }

        @Override
        StatementBuilder appendBaseStatement(StatementBuilder sb) throws ActiveRecordException {
            // Only the column list differs from SqlRecord: id and the slice fields, followed by
            // the record's own FROM part.
            allRecord.checkClass(sb);
            sb.append("SELECT ");
            StatementBuilder.appendSelectIdAndRecordFields(sb.sb, slices);
            allRecord.appendFromStatement(sb);
            return sb;
        }

        @Override
        public Object[] getParams() {
            // Params have a single owner, the wrapped record, so reading and writing both delegate
            // to it.
            return this.allRecord.getParams();
        }

        @Override
        public void setParams( Object[] params ) {
            this.allRecord.setParams(params);
        }

        @Override
        public StatementBuilder appendInnerFromStatement(StatementBuilder sb) throws ActiveRecordException {
            return allRecord.appendInnerFromStatement(sb);
        }

        Class<? extends ActiveRecordBase> getMainType() {
            return allRecord.getType();
        }

        @Override
        public SqlFind<ActiveRecordSlice> slices(Object... slices) {
            // invalidate runs first in every case; null or no arguments then return this slice
            // unchanged, while any argument ends in UnsupportedOperationException.
            invalidate();
            if ( slices != null && slices.length != 0 ) {
                try {
                    ActiveRecordException.notImplemented();
                } catch (ActiveRecordException ex) {
                }
                throw new UnsupportedOperationException();
            }
            return this;
        }

        @Override
        public Class<ActiveRecordSlice> getType() {
            return ActiveRecordSlice.class;
        }

        @Override
        public ActiveClassRef<ActiveRecordBase> getClassRef() {
            return allRecord.classRef;
        }

        @Override
        public String getAlias() {
            return allRecord.alias;
        }

        @Override
        public Database getDatabase() {
            return this.allRecord.getDatabase();
        }

        @Override
        public Database checkDatabase() {
            return this.allRecord.checkDatabase();
        }

        public void checkClass(StatementBuilder sb) throws ActiveRecordException {
            allRecord.checkClass(sb);
        }

        @Override
        StatementBuilder appendStatementAsFrom(StatementBuilder sb) throws ActiveRecordException {
            return allRecord.appendStatementAsFrom(sb);
        }

        @Override
        public SqlFind<ActiveRecordSlice> clone() {
            SqlSlice clone = (SqlSlice)super.clone();
            // The record is cloned as well and the clone's statement re-pointed to the copy's,
            // keeping the rule that a slice's statement is its own record's statement.
            clone.allRecord = (SqlRecord<ActiveRecordBase>)this.allRecord.clone();
            clone.sqlStatement = clone.allRecord.sqlStatement;
            return clone;
        }

        @Override
        void appendClasses(List<ClassRefBase> list) {
            this.allRecord.appendClasses(list);
        }

        @Override
        SqlFind<ActiveRecordSlice> getReferenceStatement() {
            return this;
        }
    }

    /**
     * Alias state for one table position while a join is built; JoinData keeps three of them: the
     * previous row, the current row and a many-to-many join table.
     */
    static class JoinInfo {

        String customAlias;
        String alias;
        String prefix;

        /**
         * Example: set(null, 1) gives alias "J1", prefix "J1." and returns 2; set("a", 2) gives
         * alias "a", prefix "a." and returns 2 unchanged.
         */
        int set(String customAlias, int index) {
            this.customAlias = customAlias;
            if (customAlias != null) {
                alias = customAlias;
            } else {
                alias = 'J'+String.valueOf(index);
                // Only generated aliases consume a number, so a custom alias leaves no gap: J1,
                // then custom "x", then J2.
                index++;
            }
            prefix = alias + '.';
            return index;
        }

        int set(int index) {
            return set(null, index);
        }

        /**
         * Example: after set(null, 3) this appends " AS J3"; after set("x", 3) nothing is written.
         */
        void appendAliasIfNeeded( StringBuilder sb ) {
            if (this.customAlias == null) {
                sb.append(" AS ").append(this.alias);
            }
        }
    }

    /**
     * Represent a join statement on given active records.
     *
     * @param <T> is the type of the first statement (Outer)
     */
    static class AbstractJoin<T extends ActiveRow> extends SqlFindStatement.Full<T> implements SqlFind<T>, SqlDatabase {

        // We simply accumutlate active record ref as we join them.
        List<SqlRow> rows;

        // When join is execute, we cache all the related params.
        List<Object> allParams;

        // The complete join statement. Once generated, it is cached for further executions
        String findStatement;
        
        /**
         * Guards generation and reset of findStatement; rows and allParams are also written while
         * it is held.
         */
        Object findStatementLock = new Object();

        // outer and inner represent the 2 objects used in the join
        // Note the first one is given by type<T>
        // outer can be an AbstractJoin object; inner cannot.
        // inner and outer can also be an SqlRecord (single active record) or
        // any other object that derived from SqlBase (like active record slice)
        SqlFind<T> outer;
        SqlFind<? extends ActiveRow> inner;
        /**
         * May be null; JoinData.append then looks up a relationship between the two classes.
         */
        RelationshipBase relationship;
        /**
         * Filled from the outer statement on the first getDatabase or checkDatabase call and
         * reused afterwards.
         */
        Database database;

        List<SqlRow> getRows() {
            return this.rows;
        }

        SqlStatement getOuterStatement() {
            return (SqlStatement) this.outer;
        }

        SqlStatement getInnerStatement() {
            return (SqlStatement) this.inner;
        }

        /**
         * Valid only when outer is a SqlRecord; SqlJoinSlice overrides both accessors to read the
         * class ref from slices.
         */
        ActiveClassRef<ActiveRecordBase> getOuterClassRef() {
            return ((SqlRecord) this.outer).classRef;
        }

        ActiveClassRef<ActiveRecordBase> getInnerClassRef() {
            return ((SqlRecord) this.inner).classRef;
        }

        AbstractJoin( SqlFind<T> outer, RelationshipBase relationship, SqlFind<? extends ActiveRow> inner ) {
            this.outer = outer;
            this.inner = inner;
            this.relationship = relationship;

            // Inner must be a single row; longer chains are built by making a join the outer side
            // of the next join.
            if (this.inner instanceof AbstractJoin) {
                throw new UnsupportedOperationException("Not supported yet. You cannot join a join. Append join sequentially");
            }

            // This statement holds the join's own params, which getParams places after the params
            // collected from the rows.
            this.sqlStatement = new SqlStatement.SelectFromWhere();
        }

        @Override
        public Class<T> getType() {
            return this.outer.getType();
        }

        @Override
        public void resetQuery() {
            // Clearing the cached text makes the next appendBaseStatement regenerate it together
            // with rows and allParams.
            synchronized (findStatementLock) {
                this.findStatement = null;
            }
        }

        @Override
        public SqlFind<ActiveRecordSlice> slices(Object... slices) {
            // Arguments are ignored; each side becomes a slice built with no arguments, joined by
            // the same relationship into a SqlJoinSlice.
            return new SqlJoinSlice(this.outer.slices(), this.relationship, this.inner.slices());
        }

        @Override
        StatementBuilder appendStatementAsFrom(StatementBuilder sb) throws ActiveRecordException {
            // Wrapped in parentheses so the whole join can stand as a subquery inside another FROM
            // clause.
            sb.append('(');
            this.appendStatement(sb);
            sb.append(')');
            return sb;
        }

        @Override
        public Database getDatabase() {
            // Resolved lazily from the outer side, which for a chain ends at the first row's class
            // ref.
            if ( this.database == null ) {
                this.database = ((SqlDatabase) this.outer).getDatabase();
            }
            return this.database;
        }

        @Override
        public Database checkDatabase() {
            if ( this.database == null ) {
                this.database = ((SqlDatabase) this.outer).checkDatabase();
            }
            return this.database;
        }

        @Override
        public Object[] getParams() {
            return getParams(this.sqlStatement.params);
        }

        /**
         * Row params collected during generation come first, then the join's own: rows [a, b] and
         * join [c] give [a, b, c]. With no row params the given array is returned as is, possibly
         * null; with no join params a new array of the row params is returned.
         */
        public Object[] getParams( Object... params ) {
            int allParamsSize = this.allParams == null ? 0 : this.allParams.size();
            int joinParamsSize = params == null ? 0 : params.length;
            if ( allParamsSize == 0 ) {
                return params;
            }
            if ( joinParamsSize == 0 ) {
                return this.allParams.toArray();
            }
            Object[] mergedParams = new Object[allParamsSize + joinParamsSize];
            System.arraycopy(this.allParams.toArray(), 0, mergedParams, 0, allParamsSize);
            System.arraycopy(params, 0, mergedParams, allParamsSize, joinParamsSize);
            return mergedParams;
        }

        @Override
        public void setParams( Object[] params ) {
            // Replaces the collected row params, not the join's own; a later regeneration of the
            // statement overwrites them with the rows' params again.
            List<Object> paramsList= new ArrayList<Object>();
            for ( int i=0; i<params.length; ++i ) {
                paramsList.add(params[i]);
            }
            this.allParams = paramsList;
        }

        @Override
        void appendClasses(List<ClassRefBase> list) {
            ((SqlFindStatement.Full<? extends ActiveRow>) this.outer).appendClasses(list);
            ((SqlFindStatement.Full<? extends ActiveRow>) this.inner).appendClasses(list);
        }

        /**
         * Recursion follows the outer chain first, so the leftmost row is written first and each
         * level then joins its inner row to the row written just before it.
         */
        void appendSelectFrom(final JoinData data) throws ActiveRecordException {

            final JoinInfo joinInfo[] = data.joinInfo;
            int index = data.index;
            StatementBuilder select = data.select;
            StatementBuilder from = data.from;

            if (this.outer instanceof AbstractJoin) {

                AbstractJoin over = (AbstractJoin)this.outer;
                over.appendSelectFrom(data);

            } else {

                SqlRow outerRow = (SqlRow) this.outer;

                // Only the first row reached starts the statement: it takes joinInfo[1], puts its
                // columns in the select list and its table at the start of FROM.
                if (data.lastRow == null) {
                    data.addRow(outerRow);
                    // The shared index advances only when a generated alias is used.
                    data.index = joinInfo[1].set(outerRow.getAlias(), index);

                    if (this.getClass() == SqlJoinSlice.class) {
                        // In slice joins only this first row contributes id; later rows add just
                        // their fields.
                        StatementBuilder.appendSelectIdAndRecordFields(joinInfo[1].prefix, select.sb, ((SqlSlice)outerRow).slices);
                    } else {
                        // For plain joins only the first table's columns are selected; later
                        // tables only narrow the result through their join conditions.
                        select.append(joinInfo[1].prefix).append('*');
                    }

                    outerRow.appendInnerFromStatement(from);
                    joinInfo[1].appendAliasIfNeeded(from.sb);
                    data.lastRow = outerRow;

                } else {
                    // A row met after the first one is joined to the previously written row, like
                    // an inner row.
                    data.append(data.lastRow, this.relationship, outerRow);
                }
            }

            if (this.inner instanceof AbstractJoin) {

                AbstractJoin next = (AbstractJoin)this.inner;
                next.appendSelectFrom(data);
            } else {
                SqlRow innerRow = (SqlRow) this.inner;
                // The inner row is joined to the row written last, which after the recursion is
                // the previous level's inner row.
                data.append(data.lastRow, this.relationship, innerRow);
            }
        }

        @Override
        StatementBuilder appendBaseStatement(StatementBuilder sb) throws ActiveRecordException {
            // Generation and the read of the cached text share one lock, so a caller sees either
            // no text or a complete one, with rows and allParams set in the same pass.
            synchronized(findStatementLock){
              if (this.findStatement == null) {

                // Text is built in separate select and from builders and then combined, so sb
                // receives only the finished statement.
                JoinData data = new JoinData(this, sb);
                appendSelectFrom(data);
                // getParams depends on these being set here; until the first generation allParams
                // is null.
                this.rows      = data.rows;
                this.allParams = data.params;

                StringBuilder sbFind = new StringBuilder(256);
                StatementBuilder.appendSelectFrom(sbFind, data.select.sb, data.from.sb);
                this.findStatement = sbFind.toString();
              }
              sb.append(this.findStatement);
            }
            return sb;
        }

        @Override
        SqlFind<T> getReferenceStatement() {
            return this;
        }

    }

    /**
     * The join version of slices.
     */
    static class SqlJoinSlice extends AbstractJoin<ActiveRecordSlice> {

        List<SqlSlice> slices;
        public SqlJoinSlice(SqlFind<ActiveRecordSlice> outer, RelationshipBase relationship, SqlFind<ActiveRecordSlice> inner) {
            super(outer, relationship, inner);
        }

        @Override
        ActiveClassRef<ActiveRecordBase> getOuterClassRef() {
            // Slice joins hold SqlSlice objects on both sides, so the class refs come from the
            // wrapped records.
            return ((SqlSlice) this.outer).getClassRef();
        }

        @Override
        ActiveClassRef<ActiveRecordBase> getInnerClassRef() {
            return ((SqlSlice) this.inner).getClassRef();
        }

        @Override
        public SqlFind<ActiveRecordSlice> slices(Object... slices) {
            // Fields are chosen per side when each slice is built, so only an empty call is
            // accepted.
            if ( slices != null && slices.length != 0 ) {
                throw new UnsupportedOperationException("Slices cannot be set on the join query. Slices must be specify for each class");
            }
            return this;
        }
    }

    /**
     * Use to store temporary data when generating a join.
     */
    static class JoinData {

        /**
         * Its class decides whether slice fields are written for each inner row.
         */
        AbstractJoin<? extends ActiveRow> join;
        /**
         * Caller's builder; only its session and the class checks use it, while text goes into
         * select and from.
         */
        StatementBuilder sb;

        /**
         * Objects used to generate the statement
         */
        JoinInfo joinInfo[];
        StatementBuilder select;
        StatementBuilder from;
        /**
         * Number for the next generated alias, starting at 1, so the first generated alias is J1.
         */
        int index;
        Session session;

        List<SqlRow> rows;
        /**
         * Row written most recently; the next append joins to it.
         */
        SqlRow lastRow;
        /**
         * Stays null until some row has params; entries follow the row order of the FROM clause.
         */
        List<Object> params;

        void addRow(SqlRow row, Object... params) throws ActiveRecordException {
            // checkClass runs before the row is recorded, so a class without data stops generation
            // before its params are added.
            row.checkClass(this.sb);
            this.rows.add(row);
            addParams(row.getParams());
        }

        void addParams(Object... params) {
            if ( params != null && params.length > 0 ) {
                if (this.params == null) {
                    this.params = new ArrayList<Object>();
                }
                this.params.addAll(Arrays.asList(params));
            }
        }

        JoinData(AbstractJoin<? extends ActiveRow> join, StatementBuilder sb) {

            this.join = join;
            this.sb = sb;

            this.index = 1;
            this.joinInfo = new JoinInfo[3];
            this.joinInfo[0] = new JoinInfo();
            this.joinInfo[1] = new JoinInfo();
            this.joinInfo[2] = new JoinInfo();

            // Both builders use the caller's session and keep the column list and FROM text apart
            // until appendBaseStatement combines them.
            Session session = ((SqlBuilder)sb).session;
            select = new SqlBuilder(session);
            from = new SqlBuilder(session);
            rows = new ArrayList<SqlRow>(5);
        }

        /**
         * This append the next active record (inner) to the joined select and from statements.
         * @param outer
         * @param relationship
         * @param inner
         */
        void append( SqlRow outer, RelationshipBase relationship, SqlRow inner ) throws ActiveRecordException {

            final Session session = ((SqlBuilder)this.sb).session;
            final JoinInfo joinInfo[] = this.joinInfo;

            // With no relationship given, one is looked up between the two classes. If none is
            // found and either class info is not generated yet, NO_DATA_ERR, not logged, is thrown instead
            // of the message below.
            if ( relationship == null ) {
                relationship = ClassInfo.findRelationship(session, outer.getClassRef(), inner.getClassRef());
                if ( relationship == null ) {
                    if ( !outer.getClassRef().getInfo().isGenerated() ) {
                        throw new ActiveRecordException(ActiveRecordException.NO_DATA_ERR | ActiveRecordException.NO_ERROR_FLAG_ERR);
                    }
                    if ( !inner.getClassRef().getInfo().isGenerated() ) {
                        throw new ActiveRecordException(ActiveRecordException.NO_DATA_ERR | ActiveRecordException.NO_ERROR_FLAG_ERR);
                    }
                    throw new ActiveRecordException("Can't find relationship between " + outer.getClassRef() + " and " + inner.getClassRef());
                }
            } else {
                // Inner class info is generated before the check, which is made against the outer
                // class's info.
                inner.getClassRef().getOrGenerateInfo(session);
                if ( null == outer.getClassRef().getInfo().findRelationship(relationship) ) {
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("Can't find ");
                    // Side 1 reads as 'has' and side 2 as 'belongs_to' in the error message; side
                    // 0 gets a placeholder and other values add nothing.
                    switch (relationship.side) {
                        case 0: sb.append("?unknown_side?"); break;
                        case 1: sb.append("'has'"); break;
                        case 2: sb.append("'belongs_to'"); break;
                        default: break;
                    }
                    sb.append(" relationship '" + relationship.name + "' between " + outer.getClassRef() + " and " + inner.getClassRef());
                    throw new ActiveRecordException(sb.toString());
                }
            }

            // The row is recorded, then the current alias moves to joinInfo[0] before joinInfo[1]
            // is reused for the inner row; without that move the ON clause would compare the inner
            // table with itself. Example: first row J1, inner without alias gives [0]=J1, [1]=J2,
            // index 3.
            this.addRow(inner);
            joinInfo[0].customAlias = joinInfo[1].customAlias;
            joinInfo[0].alias = joinInfo[1].alias;
            joinInfo[0].prefix = joinInfo[1].prefix;
            this.index = joinInfo[1].set(inner.getAlias(), this.index);

            if (this.join.getClass() == SqlJoinSlice.class) {
                // Inner slice rows add only their fields; id comes from the first row alone.
                StatementBuilder.appendSelectRecordFields(joinInfo[1].prefix, this.select.sb, ((SqlSlice)inner).slices);
            }

            // Types 1 and 2 join directly on a foreign key column; type 3 goes through a join
            // table.
            switch (relationship.info.type) {
                case 2:
                case 1:

                    this.from.append(" INNER JOIN ");
                    inner.appendInnerFromStatement(this.from);
                    joinInfo[1].appendAliasIfNeeded(this.from.sb);
                    this.from.append(" ON ");

                    JoinInfo leftJoin;
                    JoinInfo rightJoin;
                    // With side 1 the previous row owns the id and the inner row holds the key,
                    // giving "ON J1.id = J2.<fk>"; otherwise "ON J2.id = J1.<fk>".
                    if ( relationship.side == 1 ) {
                        leftJoin = joinInfo[0];
                        rightJoin = joinInfo[1];
                    } else {
                        rightJoin = joinInfo[0];
                        leftJoin = joinInfo[1];
                    }
                    this.from.append(leftJoin.prefix).append("id = ").append(rightJoin.prefix).append(relationship.info.getForeignKeyName());
                    break;

                case 3:

                    // The join table takes the next generated alias, e.g. J3 after J1 and J2; it
                    // never has a custom alias, so " AS J3" is always written.
                    this.index = joinInfo[2].set(this.index);

                    JoinInfo midJoin = joinInfo[2];

                    String firstJoinColumnName;
                    String secondJoinColumnName;

                    // The previous row links through the first column and the inner row through
                    // the second, so the columns swap with the side.
                    if ( relationship.side == 1 ) {
                        firstJoinColumnName = "has_id";
                        secondJoinColumnName = "belongs_id";
                    } else {
                        // cross relationship according side. call it a day ;-)
                        firstJoinColumnName = "belongs_id";
                        secondJoinColumnName = "has_id";
                    }

                    this.from.append(" INNER JOIN ");
                    this.from.append(relationship.info.getJoinTable().getName());
                    joinInfo[2].appendAliasIfNeeded(this.from.sb);
                    this.from.append(" ON ");
                    // For side 1 the text reads " INNER JOIN <table> AS J3 ON J1.id = J3.has_id
                    // INNER JOIN <inner> AS J2 ON J2.id = J3.belongs_id".
                    this.from.append(joinInfo[0].prefix).append("id = ").append(midJoin.prefix).append(firstJoinColumnName);
                    this.from.append(" INNER JOIN ");

                    inner.appendInnerFromStatement(this.from);
                    joinInfo[1].appendAliasIfNeeded(this.from.sb);
                    this.from.append(" ON ");
                    this.from.append(joinInfo[1].prefix).append("id = ").append(midJoin.prefix).append(secondJoinColumnName);
                    break;

                default:
                    ActiveRecordException.notImplemented();
            }
            
            // Set last so that the next level of the chain joins to this inner row.
            this.lastRow = inner;
        }

    }

}
