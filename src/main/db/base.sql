-- base: the user's settings, one 'not set yet' row
CREATE TABLE base (tel TEXT, cc TEXT, cc2 TEXT, ccst TEXT, ym TEXT, ym2 TEXT, ckey TEXT, sid TEXT);
INSERT INTO base VALUES('0912345678','','','0','','','','A123456789');
