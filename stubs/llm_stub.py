"""Stand-in for the LLMs (shared by stubs/bin/claude, codex, gemini and anthropic_api.py).

It does not think: it reads the EXPLAIN ANALYZE text in the prompt and answers in the JSON shape
the interpreters' SYSTEM_PROMPT asks for. Each sequential scan becomes a bottleneck with its actual
time, and a filtered one an ADD_INDEX suggestion on the first column of its Filter; the plan is
efficient when no sequential scan is left. A prompt without a plan gets a lower-confidence answer.
"""
import json
import re

PLAN_BLOCK = re.compile(r"## Execution Plan \(EXPLAIN ANALYZE\)\s*```text\n(.*?)```", re.S)
SEQ_SCAN = re.compile(r"Seq Scan on (\w+)(?:\s+\w+)?\s+\(cost=[^)]*\)\s*(?:\(actual time=[\d.]+\.\.([\d.]+))?")
FILTER = re.compile(r"^\s*Filter:\s*[(\s]*(\w+)")


def analyze(prompt):
    match = PLAN_BLOCK.search(prompt)
    if not match:
        return {
            "efficient": False,
            "efficiencyScore": 50,
            "summary": "No execution plan was available, so this is a lower-confidence review from the query text alone.",
            "bottlenecks": [],
            "suggestions": [],
        }
    lines = match.group(1).splitlines()
    bottlenecks, suggestions = [], []
    for index, line in enumerate(lines):
        scan = SEQ_SCAN.search(line)
        if not scan:
            continue
        table, time = scan.group(1), scan.group(2)
        depth = len(line) - len(line.lstrip())
        column = None
        for detail in lines[index + 1:]:
            if len(detail) - len(detail.lstrip()) <= depth or "->" in detail:
                break
            found = FILTER.match(detail)
            if found:
                column = found.group(1)
                break
        bottlenecks.append({
            "nodeType": "Seq Scan",
            "description": f"Sequential scan on {table}" + (f" filtering on {column}" if column else " reading every row"),
            "severity": "WARNING" if column else "INFO",
            "timeMs": float(time) if time else None,
            "suggestion": f"Index {table}.{column}" if column else "Expected when every row is wanted",
        })
        if column:
            suggestions.append({
                "type": "ADD_INDEX",
                "severity": "WARNING",
                "description": f"Add an index on {table}.{column}",
                "rationale": f"The filter on {column} reads every row of {table}.",
                "suggestedSql": f"CREATE INDEX ON {table} ({column});",
                "estimatedImpact": "An index scan instead of a full table scan",
            })
    filtered = sum(1 for b in bottlenecks if b["severity"] == "WARNING")
    return {
        "efficient": filtered == 0,
        "efficiencyScore": 90 if filtered == 0 else max(20, 60 - 10 * filtered),
        "summary": f"The plan has {len(bottlenecks)} sequential scan(s), {filtered} of them filtered without an index.",
        "bottlenecks": bottlenecks,
        "suggestions": suggestions,
    }


def answer(prompt):
    return json.dumps(analyze(prompt))
