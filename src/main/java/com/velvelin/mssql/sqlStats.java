/*
 * Holds running totals of one statement's execution counters and times, each starting at zero,
 * plus its plan handle.
 */
package com.velvelin.mssql;

class sqlStats {
  Long execution_count = new Long(0);
  Long total_worker_time = new Long(0);
  Long total_elapsed_time = new Long(0);
  Long total_physical_reads = new Long(0);
  Long total_logical_reads = new Long(0);
  Long total_logical_writes = new Long(0);
  Long total_clr_time = new Long(0);
  String plan_handle = "";
}
