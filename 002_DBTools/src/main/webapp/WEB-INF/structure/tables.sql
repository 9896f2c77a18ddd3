-- Applied at start by SQLStmtStructureListener: append new statements, never edit applied ones
CREATE TABLE web_task (id INT PRIMARY KEY, title VARCHAR(80));
CREATE INDEX web_task_title_ix ON web_task (title);
ALTER TABLE web_task ADD done BOOLEAN DEFAULT FALSE;
