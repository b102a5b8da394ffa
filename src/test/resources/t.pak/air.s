start:
<4,l,6,2
;
