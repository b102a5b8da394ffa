start:
053,5
;
