// Backend stand-in (see Main.kt and the README): the /rest/v1 queries on PostgreSQL.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.sql.Connection

// The PostgREST query forms the app sends: select lists with embedded rows, eq / neq / in / is
// filters and or / and groups, order, limit, insert (and upsert), update, delete and rpc.
// Names are checked against a plain identifier pattern; every value is a bound parameter.

private val IDENT = Regex("[A-Za-z_][A-Za-z0-9_]*")
private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

private fun id(name: String): String {
    if (!IDENT.matches(name)) throw ApiError(HttpStatusCode.BadRequest, buildJsonObject { put("message", "Bad name: $name") })
    return "\"$name\""
}

/** Splits on commas outside parentheses and quotes. */
private fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>()
    var depth = 0; var quoted = false; var start = 0
    s.forEachIndexed { i, ch ->
        when {
            ch == '"' && (i == 0 || s[i - 1] != '\\') -> quoted = !quoted
            quoted -> {}
            ch == '(' -> depth++
            ch == ')' -> depth--
            ch == ',' && depth == 0 -> { out += s.substring(start, i); start = i + 1 }
        }
    }
    out += s.substring(start)
    return out.map { it.trim() }.filter { it.isNotEmpty() }
}

private fun unquote(v: String) =
    if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) v.substring(1, v.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else v

/** The table and column that a foreign key column of [table] points at. */
private fun Connection.reference(table: String, column: String): Pair<String, String> {
    val found = query(
        """select rt.relname || ' ' || ra.attname from pg_constraint k
           join pg_class t on t.oid = k.conrelid join pg_attribute a on a.attrelid = k.conrelid and a.attnum = k.conkey[1]
           join pg_class rt on rt.oid = k.confrelid join pg_attribute ra on ra.attrelid = k.confrelid and ra.attnum = k.confkey[1]
           where k.contype = 'f' and t.relname = ? and a.attname = ?""",
        listOf(table, column),
    ) ?: throw ApiError(HttpStatusCode.BadRequest, buildJsonObject { put("message", "No relationship for $table.$column") })
    return found.substringBefore(' ') to found.substringAfter(' ')
}

/** The select list: columns, `*`, and `label:fk_column(columns)` embeds as JSON objects. */
private fun Connection.selectList(table: String, spec: String): String = splitTop(spec.ifBlank { "*" }).mapIndexed { n, item ->
    when {
        // A plain column with a rename such as alias:col or a cast such as col::text fails the
        // name check and gives 400 here, while PostgREST accepts both.
        item == "*" -> "t.*"
        // Embeds resolve only through a foreign key column named before the parentheses and give
        // one JSON object per row; PostgREST also accepts a table or constraint name and returns
        // arrays for one-to-many links.
        item.endsWith(")") -> {
            val head = item.substringBefore('(')
            val inner = item.substring(head.length + 1, item.length - 1)
            val label = head.substringBefore(':')
            val (refTable, refColumn) = reference(table, head.substringAfter(':'))
            val e = "e$n"
            val fields = splitTop(inner).let { cols ->
                if (cols == listOf("*")) "row_to_json($e)"
                else "json_build_object(" + cols.joinToString(", ") { "'${it.also(::id)}', $e.${id(it)}" } + ")"
            }
            "(select $fields from ${id(refTable)} $e where $e.${id(refColumn)} = t.${id(head.substringAfter(':'))}) as ${id(label)}"
        }
        else -> "t.${id(item)}"
    }
}.joinToString(", ")

/** One filter `op.value` (or `not.op.value`) on a column. */
private fun condition(column: String, expr: String, params: MutableList<Any?>): String {
    val negated = expr.startsWith("not.")
    val e = expr.removePrefix("not.")
    val op = e.substringBefore('.')
    val value = e.substringAfter('.')
    val c = "t.${id(column)}"
    // For is, any value other than null or true is read as false here, so is.unknown does not give
    // PostgREST's unknown test.
    val sql = when (op) {
        "eq", "neq", "gt", "gte", "lt", "lte" -> {
            params += unquote(value)
            c + mapOf("eq" to " = ?", "neq" to " <> ?", "gt" to " > ?", "gte" to " >= ?", "lt" to " < ?", "lte" to " <= ?")[op]
        }
        "like", "ilike" -> { params += unquote(value).replace('*', '%'); "$c $op ?" }
        "in" -> {
            val items = splitTop(value.removePrefix("(").removeSuffix(")")).map(::unquote)
            params.addAll(items)
            if (items.isEmpty()) "false" else "$c in (${items.joinToString(", ") { "?" }})"
        }
        "is" -> when (value) {
            "null" -> "$c is null"
            "true" -> "$c is true"
            else -> "$c is false"
        }
        else -> throw ApiError(HttpStatusCode.BadRequest, buildJsonObject { put("message", "Unsupported operator $op") })
    }
    return if (negated) "not ($sql)" else sql
}

/** `(a.eq.1,b.eq.2,and(c.eq.3,d.eq.4))` joined with [joiner]. */
private fun group(body: String, joiner: String, params: MutableList<Any?>): String =
    splitTop(body.removePrefix("(").removeSuffix(")")).joinToString(" $joiner ", "(", ")") { item ->
        when {
            item.startsWith("or(") -> group(item.removePrefix("or"), "or", params)
            item.startsWith("and(") -> group(item.removePrefix("and"), "and", params)
            else -> condition(item.substringBefore('.'), item.substringAfter('.'), params)
        }
    }

private fun where(q: Parameters, params: MutableList<Any?>): String {
    val parts = q.names().filter { it !in RESERVED }.flatMap { key ->
        q.getAll(key).orEmpty().map { v ->
            when (key) {
                "or" -> group(v, "or", params)
                "and" -> group(v, "and", params)
                else -> condition(key, v, params)
            }
        }
    }
    return if (parts.isEmpty()) "" else " where " + parts.joinToString(" and ")
}

private fun orderBy(q: Parameters): String {
    val spec = q["order"] ?: return ""
    return " order by " + splitTop(spec).joinToString(", ") { part ->
        val bits = part.split('.')
        buildString {
            append("t.").append(id(bits[0]))
            if ("desc" in bits) append(" desc")
            if ("nullsfirst" in bits) append(" nulls first")
            if ("nullslast" in bits) append(" nulls last")
        }
    }
}

private const val AGG = "select coalesce(json_agg(row_to_json(r)), '[]')::text from r"

private fun wantsRows(prefer: String?) = prefer?.contains("return=representation") == true

fun Route.restRoutes() {
    get("/{table}") {
        answer(call) {
            val table = call.parameters["table"]!!
            val q = call.request.queryParameters
            db(uidOf(call)) { c ->
                val params = mutableListOf<Any?>()
                val cols = c.selectList(table, q["select"] ?: "*")
                val w = where(q, params)
                // An offset parameter is kept out of the filters but never applied here, unlike
                // PostgREST, which skips that many rows.
                val limit = q["limit"]?.let { params += it.toLong(); " limit ?" }.orEmpty()
                c.query("with r as (select $cols from public.${id(table)} t$w${orderBy(q)}$limit) $AGG", params)
            }
        }
    }
    post("/{table}") {
        val table = call.parameters["table"]!!
        answer(call, HttpStatusCode.Created) {
            val body = Json.parseToJsonElement(call.receiveText())
            val rows = if (body is JsonArray) body else JsonArray(listOf(body))
            val keys = rows.flatMap { (it as JsonObject).keys }.distinct().map(::id)
            val prefer = call.request.headers["Prefer"]
            val conflict = when {
                // With merge-duplicates but no on_conflict parameter this stub only skips
                // conflicting rows, whereas PostgREST updates them on the primary key.
                prefer?.contains("resolution=merge-duplicates") == true -> call.request.queryParameters["on_conflict"]?.let { oc ->
                    " on conflict (${oc.split(',').joinToString(", ") { id(it.trim()) }}) do update set " +
                        keys.joinToString(", ") { "$it = excluded.$it" }
                } ?: " on conflict do nothing"
                prefer?.contains("resolution=ignore-duplicates") == true -> " on conflict do nothing"
                else -> ""
            }
            val t = "public.${id(table)}"
            val cols = keys.joinToString(", ")
            val out = db(uidOf(call)) {
                it.query(
                    "with r as (insert into $t ($cols) select $cols from json_populate_recordset(null::$t, ?::json)$conflict returning *) $AGG",
                    listOf(rows.toString()),
                )
            }
            if (wantsRows(prefer)) out else null
        }
    }
    patch("/{table}") {
        answer(call) {
            val table = call.parameters["table"]!!
            val t = "public.${id(table)}"
            val body = bodyObject(call.receiveText())
            val params = mutableListOf<Any?>(body.toString())
            val set = body.keys.joinToString(", ") { "${id(it)} = s.${id(it)}" }
            val w = where(call.request.queryParameters, params)
            val out = db(uidOf(call)) {
                it.query("with r as (update $t t set $set from json_populate_record(null::$t, ?::json) s$w returning t.*) $AGG", params)
            }
            if (wantsRows(call.request.headers["Prefer"])) out else null
        }
    }
    delete("/{table}") {
        answer(call) {
            val table = call.parameters["table"]!!
            val params = mutableListOf<Any?>()
            val w = where(call.request.queryParameters, params)
            val out = db(uidOf(call)) { it.query("with r as (delete from public.${id(table)} t$w returning t.*) $AGG", params) }
            if (wantsRows(call.request.headers["Prefer"])) out else null
        }
    }
    post("/rpc/{fn}") {
        answer(call) {
            val fn = id(call.parameters["fn"]!!)
            val args = bodyObject(call.receiveText())
            val named = args.keys.joinToString(", ") { "${id(it)} => ?" }
            val params = args.values.map { it.param() }
            db(uidOf(call)) { c ->
                val void = c.query("select bool_and(prorettype = 'void'::regtype) from pg_proc where proname = ?", listOf(call.parameters["fn"]))
                if (void == "t") { c.query("select public.$fn($named)", params); null }
                else c.query("select to_json(public.$fn($named))::text", params)
            }
        }
    }
}
