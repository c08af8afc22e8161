package com.belraria.oasis.activerecord;

/**
 * Sql options whose find statement is given already compiled (compiledFindStatement).
 */
class CompiledSql extends Sql {
}
