-- hsreb: early-bird discounts (eb) and trains found online (newshow), empty
CREATE TABLE eb (carno TEXT, off TEXT, note1 TEXT, note2 TEXT, note3 TEXT);
CREATE TABLE newshow (carno TEXT, dep TEXT, arr TEXT, note TEXT, note1 TEXT, n1 TEXT, n2 TEXT, n3 TEXT);
