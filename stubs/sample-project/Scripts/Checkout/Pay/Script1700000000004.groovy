BigDecimal total = 12.50 + 3.20
assert total == 15.70
