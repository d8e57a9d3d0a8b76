<connections>select count(*) from information_schema.processlist</connections>
