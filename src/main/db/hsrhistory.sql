-- hsrhistory: booking history, empty
CREATE TABLE hsrh (id TEXT, date TEXT, ff TEXT, aa TEXT, ts TEXT, st TEXT, tno TEXT, car TEXT, ft TEXT, at TEXT, eb TEXT, money TEXT, paym TEXT, atm TEXT, dl TEXT, sm TEXT, ok TEXT);
